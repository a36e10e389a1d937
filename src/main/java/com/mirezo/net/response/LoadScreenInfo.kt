package com.mirezo.net.response

//启动屏广告图
data class LoadScreenInfo(
    val image: String,//图片地址
    val duration: Int//广告图展示时长
)
