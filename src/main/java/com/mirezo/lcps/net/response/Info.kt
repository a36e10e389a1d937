/*
 * Holds one flat, read-only record of twenty-three values; as a data class it gets value-based
 * equals, hashCode, toString and copy over all of them.
 */
package com.mirezo.lcps.net.response

/**
 * Twelve properties are Int and eleven are String, all declared val and non-null.
 */
data class Info(
    val bindTool: Int,
    val channels: Int,
    val domain: String,
    val expireTime: Int,
    val id: Int,
    val instanceID: String,
    val isLive: Int,
    val lcpsMaxVideoSize: String,
    val lcpsMssApp: String,
    val mcs_config: String,
    val outputResolution: String,
    val pwd: String,
    val pwdStatus: Int,
    val sourceNum: Int,
    val sportsSub: String,
    val status: Int,
    val templetId: Int,
    val title: String,
    val type: Int,
    val uin: String,
    val upTime: Int,
    val useHours: Int,
    val webRtcKey: String
)
