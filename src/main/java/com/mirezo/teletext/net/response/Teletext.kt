package com.mirezo.teletext.net.response

/**
 * 直播信息
 */
data class Teletext(
  val id: Int,
  val title: String,
  val coverImg: String,
  val createTime: String,
  val toLiving: Int
)
