/*
 * Declares the server's HTTP endpoints for Retrofit; every call returns the raw response body as a
 * String, leaving parsing to callers. Most paths resolve against ApiClient.retrofit's base URL,
 * except one absolute URL and two methods that take their URL at call time.
 */
package com.mirezo.lcps.net

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface LcpsApi {

    @POST("Lcps/startLiving")
    fun startLiving(): Call<String>

    @POST("Lcps/stopLiving")
    fun stopLiving(): Call<String>

    /**
     * Sends fluency and time as form-encoded integer fields.
     */
    @FormUrlEncoded
    @POST("Lcps/keepLiving")
    fun keepLiving(@Field("fluency") fluency: Int, @Field("time") time: Int): Call<String>

    /**
     * The absolute URL bypasses the base URL; the body is sent as given.
     */
    @POST("https://lcpsconnect.aodianyun.com/console/lcpsApp/verifyPassword")
    fun verifyPassword(@Body body: RequestBody): Call<String>

    /**
     * The id argument is sent as query parameter "id".
     */
    @GET("Lcps/getToolInfo")
    fun getToolInfo(@Query("id") id: Int): Call<String>

    /**
     * The url argument replaces the path, and a relative one is resolved against the base URL.
     */
    @GET
    fun fetchUrl(@Url url: String): Call<String>

    @POST
    fun postUrl(@Url url: String, @Body body: RequestBody): Call<String>

    /**
     * Sends the url to check as form field "url".
     */
    @FormUrlEncoded
    @POST("Work/checkLianmaiUrlValid")
    fun checkLianmaiUrlValid(@Field("url") url: String): Call<String>
}
