/*
 * Retrofit endpoint declarations. Each returns Call<String>, so the raw JSON text comes back
 * through the scalars converter and is decoded by CommonCallback. Relative paths resolve against
 * ApiClient's base URL, while a full URL replaces that base.
 */
package com.mirezo.library.net

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 接口 api
 */
interface CommonApi {

    @FormUrlEncoded
    @POST("Work/submitRequestResult")
    fun submitRequestResult(
        @Field("module")module:String,
        @Field("status")status:Int,
        @Field("msg")msg:String): Call<String>

    /**
     * A GET call, so module is sent in the query string rather than in a body.
     */
    @GET("Work/clickToRecord")
    fun clickToRecord(@Query("module") module:String): Call<String>

    /**
     * 获取 Aodian sign
     */
    @GET("User/getAodianSign")
    fun getAodianSign(): Call<String>


    /**
     * The full URL here overrides the base URL, and the RequestBody is sent as given, so the
     * caller sets its content type.
     */
    @POST("https://files.service.example/v2/soldier/Work/imgUploadFile")
    fun uploadImage(@Body body: RequestBody): Call<String>

    /**
     * 保存头像
     * @param pic 图片地址
     */
    @FormUrlEncoded
    @POST("Me/saveAvatar")
    fun saveAvatar(@Field("pic") pic: String): Call<String>

    /**
     * 汇报视频上传记录
     * [videoUrl] 	视频地址
     * [title] 	视频标题
     * [type] 	视频类型
     * [mssType] 	上传类型
     * [categoryId] 	分类ID
     * [remarks] 	备注
     * [size] 		视频容量
     */
    @FormUrlEncoded
    @POST("Work/reportVideoUploadRecord")
    fun reportVideoUpload(
        @Field("videoUrl") videoUrl: String,
        @Field("title") title: String,
        @Field("type") type: String,
        @Field("mssType") mssType: Int,
        @Field("categoryId") categoryId: Int,
        @Field("remarks") remarks: String,
        @Field("size") size: Long
    ):Call<String>


    /**
     * 提交产品反馈
     */
    @FormUrlEncoded
    @POST("Me/productFeedback")
    fun submitProductFeedback(@Field("images") images:String, @Field("content") content:String): Call<String>


    /**
     * 更新用户位置信息[positionData]
     */
    @FormUrlEncoded
    @POST("Work/updateUserPosition")
    fun updateUserPosition(@Field("positionData") positionData: String): Call<String>


    /**
     * 设置在线状态
     * @param type 在线状态
     */
    @FormUrlEncoded
    @POST("Work/setOnlineStatus")
    fun setOnlineStatus(@Field("type") type: String): Call<String>

    /**
     * Takes no parameters, and the server's reply is returned as text.
     */
    @GET("Work/getDataInfo")
    fun getDataInfo(): Call<String>

}
