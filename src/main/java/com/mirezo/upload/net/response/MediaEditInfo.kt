package com.mirezo.upload.net.response

import android.net.Uri
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 媒体文件编辑信息
 */
@Parcelize
data class MediaEditInfo(
    // 资源uri -> 存储的文件，上传使用
    val uri: Uri,
    // 类别
    val mssType: Int,
    // 标题
    var title: String,
    // 目录id
    var categoryId: Int,
    // 备注
    var remarks: String
) : Parcelable
