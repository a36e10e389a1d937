package com.mirezo.teletext.subscriber

import android.net.Uri
import com.mirezo.teletext.net.response.Report

/**
 * Each callback is optional and stays null until assigned; position arguments are indices.
 */
class ItemReportSubscriber {
    var onUriSelected: ((uri: Uri) -> Unit)? = null
    var onSubmit: ((uriList: ArrayList<Uri>, position: Int) -> Unit)? = null
    var onItemClick: ((position: Int) -> Unit)? = null
    var onItemLongClick: ((position: Int) -> Unit)? = null
    var onItemDelete: ((position: Int) -> Unit)? = null
    var onReported: ((report: Report) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null
}
