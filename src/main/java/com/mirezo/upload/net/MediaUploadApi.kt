/*
 * Declares the Retrofit calls for a paged list of uploaded records, the category list, and a
 * form-encoded POST that creates a category for a media type. Each call yields its body typed as
 * String, so parsing is left to the caller.
 */
package com.mirezo.upload.net

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MediaUploadApi {

    @GET("Work/getVideoBackList")
    fun getVideoBackList(
            @Query("page") page: Int,
            @Query("num") num: Int
    ): Call<String>

    @GET("Mss/getCategoryList")
    fun getCategoryList(): Call<String>

    @FormUrlEncoded
    @POST("Mss/createCategory")
    fun createCategory(
            @Field("cateName") name: String,
            @Field("mssType") type: Int
    ): Call<String>

}
