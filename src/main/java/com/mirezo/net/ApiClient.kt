/*
 * Three entry points, the property, the extension function and the Java-named loginRegisterApiOf,
 * all return one LoginRegisterApi, whichever ApiClient receiver is passed.
 */
package com.mirezo.net

import com.mirezo.library.net.ApiClient

// Created once and shared by every access
val ApiClient.loginRegisterApi: LoginRegisterApi by lazy {
	// The lazy block runs on first access, so ApiClient.instance must already be configured by
	// then.
	ApiClient.instance.retrofit.create(LoginRegisterApi::class.java)
}

fun ApiClient.loginRegisterApi() = loginRegisterApi

@JvmName("loginRegisterApiOf")
fun loginRegisterApi(client: ApiClient) = client.loginRegisterApi
