/*
 * Declares the Retrofit endpoints for the message list, unread count, detail, mark-as-read and
 * clearing. Each returns the raw response text as a Call<String>, which a HandleErrorCallback can
 * receive and parse.
 */
package com.mirezo.library.net

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * clearAllMessages and clearMessagesByType call the same path and differ only in whether a
 * form-encoded type field is sent.
 */
interface MessageApi {
    /**
     * 获取消息列表
     *
     * @param type 类型
     */
    @GET("Message/getList")
    fun getMessageList(
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("num") num: Int
    ): Call<String>

    /**
     * 获取未读消息数量
     */
    @GET("Message/getNotReadMessageCount")
    fun getNotReadMessageCount(): Call<String>

    /**
     * 标识消息已读
     */
    @POST("Message/read")
    @FormUrlEncoded
    fun markRead(
        @Field("id") id: Int
    ): Call<String>

    /**
     * 获取消息详情
     *
     * @param id 消息ID
     */
    @GET("Message/info")
    fun getMessageInfo(@Query("id")id: Int): Call<String>

    /**
     * 清除所有消息
     */
    @POST("Message/clearAllMessage")
    fun clearAllMessages(): Call<String>

    /**
     * 按类型清除消息
     */
    @POST("Message/clearAllMessage")
    @FormUrlEncoded
    fun clearMessagesByType(
        @Field("type") type: String
    ): Call<String>
}
