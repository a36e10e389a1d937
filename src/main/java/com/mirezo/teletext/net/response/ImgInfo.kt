package com.mirezo.teletext.net.response

/**
 * 图片信息
 * origin 原图
 * resize 缩略图
 */
data class ImgInfo(val origin: String, val resize: String)
