/*
 * Forwards a video tap while posting to handleVideoUri, with the flag set to false.
 */
package com.mirezo.teletext.activity

import android.net.Uri

class ReviewVideoAction internal constructor(private val owner: PostSubscriberInit) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        owner.activity.handleVideoUri(uri, false)
    }
}
