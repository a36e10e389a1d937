/*
 * Declares Retrofit endpoints for account checks, password and SMS login, QR-code login
 * confirmation, logout, password change, credits and the loading-screen image. Every method
 * returns Call<String>, so the response body comes back as text that callers must parse
 * themselves. No request is sent until the caller executes or enqueues the returned Call.
 */
package com.mirezo.net

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LoginRegisterApi {
	// 账号是否存在
	@FormUrlEncoded
	@POST("User/checkAccount")
	fun checkAccount(
		@Field("phone") account: Long
	): Call<String>

	// 密码登陆
	@FormUrlEncoded
	@POST("User/loginByPassword")
	fun loginByPassword(
		@Field("phone") account: Long,
		@Field("password") password: String,
		@Field("cid") cid: String
	): Call<String>

	// 发送登录码
	@GET("User/codeSend")
	fun sendCode(
		@Query("phone") phone: Long
	): Call<String>

	// 扫码二维码
	@FormUrlEncoded
	@POST("User/scannerLogin")
	fun scannerLogin(
		@Field("uuid") uuid: String
	): Call<String>

	// 授权登录
	@FormUrlEncoded
	@POST("User/authorizationLogin")
	fun authorizationLogin(
		@Field("uuid") uuid: String
	): Call<String>

	// 延长登录时间
	@FormUrlEncoded
	@POST("User/extendLoginTime")
	fun extendLoginTime(
		@Field("cid") cid: String
	): Call<String>

	// 拒绝登录
	@FormUrlEncoded
	@POST("User/refuseLogin")
	fun refuseLogin(@Field("uuid") uuid: String): Call<String>

	// 验证码登录
	@FormUrlEncoded
	@POST("User/loginBySms")
	fun loginBySms(
		@Field("phone") phone: Long,
		@Field("code") code: Int,
		@Field("cid") cid: String
	): Call<String>

	// 请求退出
	@GET("User/appQuit")
	fun appQuit(): Call<String>

	// 更新密码
	@FormUrlEncoded
	@POST("User/updatePasw")
	fun updatePassword(
		@Field("phone") phone: Long,
		@Field("password") password: String,
		@Field("password2") newPassword: String,
		@Field("code") code: Int
	): Call<String>

	// 请求积分
	@GET("User/getAccountCredits")
	fun getAccountCredits(): Call<String>

	// 启动屏广告图
	@GET("Work/getLoadingScreen")
	fun getLoadingScreen(): Call<String>
}
