/*
 * Optional click callbacks for a video, an image within a URI list, or the add entry.
 */
package com.mirezo.teletext.subscriber

import android.net.Uri

class ChooseSubscriber {
    var onVideoClick: ((uri: Uri) -> Unit)? = null
    var onImageClick: ((uris: ArrayList<Uri>, position: Int) -> Unit)? = null
    var onAddClick: (() -> Unit)? = null
}
