package com.mirezo.teletext.subscriber

import android.net.Uri
import com.mirezo.teletext.net.response.Report

/**
 * Each callback is optional and stays null until assigned; id arguments are report ids.
 */
class ItemReportSubscriber {
    var onVideoClick: ((uri: Uri) -> Unit)? = null
    var onImageClick: ((uris: ArrayList<Uri>, position: Int) -> Unit)? = null
    var onPass: ((id: Int) -> Unit)? = null
    var onReject: ((id: Int) -> Unit)? = null
    var onDelete: ((id: Int) -> Unit)? = null
    var onEdit: ((report: Report) -> Unit)? = null
    var onNoMenu: (() -> Unit)? = null
}
