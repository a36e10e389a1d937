/*
 * Sets up a ChooseSubscriber for posting. The add tile opens the media chooser, and image or video
 * taps go to the preview handlers with the flag set to false.
 */
package com.mirezo.teletext.activity

import com.mirezo.teletext.subscriber.ChooseSubscriber

class PostSubscriberInit internal constructor(internal val activity: TeletextRoomActivity) : (ChooseSubscriber) -> Unit {
    override fun invoke(subscriber: ChooseSubscriber) {
        subscriber.onAddClick = ChoosePhotoAction(this)
        subscriber.onImageClick = ReviewImageAction(this)
        subscriber.onVideoClick = ReviewVideoAction(this)
    }
}
