/*
 * Media picker selection listener that replaces the given list's contents with the selected URIs
 * and ignores the path list.
 */
package com.mirezo.manuscript.activity

import android.net.Uri
import com.zhihu.matisse.listener.OnSelectedListener

class OpenAlbumListener(
    private val selectedUris: ArrayList<Uri>
) : OnSelectedListener {
    override fun onSelected(uriList: List<Uri>, list: List<String>) {
        selectedUris.clear()
        selectedUris.addAll(uriList)
    }
}
