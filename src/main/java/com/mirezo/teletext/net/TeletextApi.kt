package com.mirezo.teletext.net

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface TeletextApi {

  /**
   * 发起图文直播
   * title	图文直播标题
   * coverImg	封面
   */
  @POST("PicText/createLive")
  @FormUrlEncoded
  fun createLive(@Field("title") title: String, @Field("coverImg") coverImg: String): Call<String>

  /**
   * 更新图文直播信息
   * title	标题
   * coverImg	封面
   * channelId	频道ID
   */
  @POST("PicText/updateLive")
  @FormUrlEncoded
  fun updateLive(
    @Field("title") title: String,
    @Field("coverImg") coverImg: String,
    @Field("channelId") channelId: Int
  ): Call<String>

  /**
   * 删除直播频道
   * channelId	频道ID
   */
  @POST("PicText/deleteLive")
  @FormUrlEncoded
  fun deleteLive(@Field("channelId") channelId: Int): Call<String>

  /**
   * page	分页
   * num	条数
   */
  @GET("PicText/getTwList")
  fun getTwList(@Query("page") page: Int, @Query("num") num: Int): Call<String>

  /**
   * 图文直播发送内容
   * channelId	直播流ID
   * text	文本
   * img	图片
   * video	视频
   * coverImg	视频封面图
   * type	类型
   */
  @FormUrlEncoded
  @POST("PicText/publishTw")
  fun publishTw(
    @Field("channelId") channelId: Int,
    @Field("text") text: String,
    @Field("img") img: String,
    @Field("video") video: String,
    @Field("type") type: Int,
    @Field("coverImg") coverImg: String
  ): Call<String>

  /**
   * 重新发送
   * channelId	频道
   * text	文本
   * img	图片
   * video	视频
   * type	类型
   * coverImg	视频封面图
   * id	图文ID
   */
  @FormUrlEncoded
  @POST("PicText/rePublishTw")
  fun rePublishTw(
    @Field("channelId") channelId: Int,
    @Field("text") text: String,
    @Field("img") img: String,
    @Field("video") video: String,
    @Field("type") type: Int,
    @Field("coverImg") coverImg: String,
    @Field("id") id: Int
  ): Call<String>

  /**
   * 获取图文审核列表
   * page	分页数
   * num	条数
   * channelId	频道ID
   */
  @GET("PicText/getReportList")
  fun getReportList(
    @Query("page") page: Int,
    @Query("num") num: Int,
    @Query("channelId") channelId: Int
  ): Call<String>

  /**
   * 审核操作
   * id	图文稿ID
   * channelId	频道ID
   * status	审核状态
   */
  @FormUrlEncoded
  @POST("PicText/auditReport")
  fun auditReport(
    @Field("id") id: Int,
    @Field("channelId") channelId: Int,
    @Field("status") status: Int
  ): Call<String>


}
