package com.mirezo.teletext.activity

import com.mirezo.teletext.subscriber.ItemReportSubscriber

/**
 * Installs all seven subscriber callbacks at once. Each handler receives this object, not the
 * activity, and reaches the activity through it.
 */
class EditSubscriberInit internal constructor(val activity: TeletextRoomActivity) :
    (ItemReportSubscriber) -> Unit {
    override fun invoke(subscriber: ItemReportSubscriber) {
        subscriber.onUriSelected = EditReviewVideoAction(this)
        subscriber.onItemClick = ItemPassAction(this)
        subscriber.onReported = ReportBindAction(this)
        subscriber.onItemLongClick = ItemRejectAction(this)
        subscriber.onItemDelete = ItemDeleteAction(this)
        subscriber.onSubmit = EditReviewImageAction(this)
        subscriber.onDismiss = TranscodingToastAction(this)
    }
}
