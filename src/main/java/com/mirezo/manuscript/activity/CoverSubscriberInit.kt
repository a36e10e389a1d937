package com.mirezo.manuscript.activity

import com.mirezo.manuscript.subscriber.EditCoverSubscriber

internal class CoverSubscriberInit(val activity: CreateEditManuscriptActivity) : Function1<EditCoverSubscriber, Unit> {

    override fun invoke(p1: EditCoverSubscriber) {
        p1.onDismiss = ChooseCoverAction(this)
        p1.onPositionSelected = PreviewCoverAction(this)
    }

}
