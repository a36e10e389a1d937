/*
 * Forwards a video tap on the edit screen to handleVideoUri, with the flag set to true.
 */
package com.mirezo.teletext.activity

import android.net.Uri

class EditReviewVideoAction internal constructor(private val owner: EditSubscriberInit) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        owner.activity.handleVideoUri(uri, true)
    }
}
