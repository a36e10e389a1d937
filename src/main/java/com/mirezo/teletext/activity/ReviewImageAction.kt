/*
 * Forwards an image tap while posting to handleUris, with false as the last argument.
 */
package com.mirezo.teletext.activity

import android.net.Uri

class ReviewImageAction internal constructor(private val owner: PostSubscriberInit) : (ArrayList<Uri>, Int) -> Unit {
    override fun invoke(uris: ArrayList<Uri>, index: Int) {
        owner.activity.handleUris(uris, index, false)
    }
}
