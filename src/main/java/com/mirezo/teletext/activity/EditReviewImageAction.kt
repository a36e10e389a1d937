/*
 * Forwards an image tap on the edit screen to handleUris, with true as the last argument.
 */
package com.mirezo.teletext.activity

import android.net.Uri

class EditReviewImageAction internal constructor(private val owner: EditSubscriberInit) : (ArrayList<Uri>, Int) -> Unit {
    override fun invoke(uris: ArrayList<Uri>, index: Int) {
        owner.activity.handleUris(uris, index, true)
    }
}
