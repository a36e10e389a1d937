/*
 * Wires each report item's seven callbacks to action objects when the report adapter, which holds
 * this as its subscriberInitializer, invokes it with a subscriber. Every action gets this same
 * initializer, so all of them share one activity reference.
 */
package com.mirezo.teletext.activity

import com.mirezo.teletext.subscriber.ItemReportSubscriber

/**
 * Installs all seven subscriber callbacks at once. Each handler receives this object, not the
 * activity, and reaches the activity through it.
 */
class EditSubscriberInit internal constructor(val activity: TeletextRoomActivity) :
    (ItemReportSubscriber) -> Unit {
    override fun invoke(subscriber: ItemReportSubscriber) {
        subscriber.onVideoClick = EditReviewVideoAction(this)
        subscriber.onPass = ItemPassAction(this)
        subscriber.onEdit = ReportBindAction(this)
        subscriber.onReject = ItemRejectAction(this)
        subscriber.onDelete = ItemDeleteAction(this)
        subscriber.onImageClick = EditReviewImageAction(this)
        subscriber.onNoMenu = TranscodingToastAction(this)
    }
}
