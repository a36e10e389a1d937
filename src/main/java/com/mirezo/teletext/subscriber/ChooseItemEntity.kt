/*
 * Holds one entry of a media picker list as a URI plus a ChooseItemType. itemType folds the five
 * types into three view types (0 add, 1 image, 2 video), so local and net entries of the same kind
 * share one layout. setNetUrl turns an entry into a net image or video in place.
 */
package com.mirezo.teletext.subscriber

import android.net.Uri
import com.chad.library.adapter.base.entity.MultiItemEntity

class ChooseItemEntity() : MultiItemEntity {
    var uri: Uri? = null
    var type: ChooseItemType = ChooseItemType.ADD
    var text: String = ""

    constructor(uri: Uri, chooseItemType: ChooseItemType) : this() {
        this.uri = uri
        this.type = chooseItemType
    }
    constructor(url: String, chooseItemType: ChooseItemType) : this() {
        this.uri = Uri.parse(url)
        this.type = chooseItemType
    }

    fun getUriString() : String {
        // Returns the text "null" when uri is unset, as in a default ADD entry.
        return uri.toString()
    }
    fun isLocal() : Boolean {
        return type == ChooseItemType.LOCAL_IMAGE || type == ChooseItemType.LOCAL_VIDEO
    }
    fun setNetUrl(url: String, isImage: Boolean) {
        this.uri = Uri.parse(url)
        this.type = if (isImage) ChooseItemType.NET_IMAGE else ChooseItemType.NET_VIDEO
    }
    override val itemType: Int
        get() = when (type) {
            ChooseItemType.ADD -> 0
            ChooseItemType.LOCAL_IMAGE, ChooseItemType.NET_IMAGE -> 1
            ChooseItemType.LOCAL_VIDEO, ChooseItemType.NET_VIDEO -> 2
        }
}
