package com.mirezo.teletext.activity

import com.mirezo.teletext.subscriber.ItemReportSubscriber

/**
 * Installs all seven subscriber callbacks at once. Each handler receives this object, not the
 * activity, and reaches the activity through it.
 */
internal class TeletextRoomActivityInitView9(val activity: TeletextRoomActivity) :
    (ItemReportSubscriber) -> Unit {
    override fun invoke(subscriber: ItemReportSubscriber) {
        subscriber.onUriSelected = TeletextRoomActivityInitView9Item1(this)
        subscriber.onItemClick = TeletextRoomActivityInitView9Item2(this)
        subscriber.onReported = TeletextRoomActivityInitView9Item3(this)
        subscriber.onItemLongClick = TeletextRoomActivityInitView9Item4(this)
        subscriber.onItemDelete = TeletextRoomActivityInitView9Item5(this)
        subscriber.onSubmit = TeletextRoomActivityInitView9Item6(this)
        subscriber.onDismiss = TeletextRoomActivityInitView9Item7(this)
    }
}
