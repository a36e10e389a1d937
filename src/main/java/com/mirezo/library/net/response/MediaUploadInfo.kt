package com.mirezo.library.net.response

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 媒资回传任务信息, one row of UploadInfo per task, keyed by its destDir. The constructor keeps the
 * column order MediaUploadDao_Impl reads them in; expires is in seconds.
 */
@Entity(tableName = "UploadInfo")
data class MediaUploadInfo(
    @PrimaryKey
    val destDir: String,
    val fileName: String,
    var videoCover: String = "",
    var uploadUrl: String = "",
    var index: Int = 0,
    var count: Int = 0,
    var currentLength: Long = 0L,
    var totalLength: Long = 0L,
    val startTime: Long = 0L,
    var status: Int = 0,
    var remark: String = "",
    var access_id: String = "",
    var expires: Long = 0L,
    var signature_nonce: String = "",
    var signature: String = "",
    var title: String = "",
    val mssType: Int = 1,
    val categoryId: Int = 0,
    val mediaRemarks: String = ""
)
