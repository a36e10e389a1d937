/*
 * Wires a cover subscriber's add click to the permission-then-album flow and its position
 * selection to the preview screen, both reaching the activity through this object.
 */
package com.mirezo.manuscript.activity

import com.mirezo.manuscript.subscriber.EditCoverSubscriber

internal class CoverSubscriberInit(val activity: CreateEditManuscriptActivity) : (EditCoverSubscriber) -> Unit {

    override fun invoke(subscriber: EditCoverSubscriber) {
        subscriber.onAddClick = ChooseCoverAction(this)
        subscriber.onPositionSelected = PreviewCoverAction(this)
    }

}
