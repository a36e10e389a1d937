package com.mirezo.teletext.net.response

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * 审核数据
 */
data class Report(
  val id: Int,
  val content: String,
  val source: Int,
  val imgList: ArrayList<ImgInfo>,
  val video: String?,
  val videoCoverImg: String?,
  val videoPlayUrl: String?,
  val status: Int,
  var type: Int,
  val position: String,
  val publisherId: Int,
  val createTime: String
) : MultiItemEntity {

  // 超出 1..2 的类型按 1 处理
  override val itemType: Int
    get() = if (1 > type || 2 < type) 1 else type
}
