/*
 * Declares the Retrofit endpoints for a live push session: fetching the RTMP URL, then starting,
 * keeping alive and stopping it, each returning the raw body as a String call.
 */
package com.mirezo.lives.net

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface LivesPushApi {

    @GET("User/getRtmpUrl")
    fun getRtmpUrl(): Call<String>

    @POST("Live/startLiving")
    fun startLiving(): Call<String>

    @POST("Live/stopLiving")
    fun stopLiving(
    ): Call<String>

    /**
     * Form-encoded, so both fields go in the body; the duration parameter is sent under the name
     * fluency.
     */
    @FormUrlEncoded
    @POST("Live/keepLiving")
    fun keepLiving(
        @Field("fluency") duration: String,
        @Field("time") time: String
    ): Call<String>
}
