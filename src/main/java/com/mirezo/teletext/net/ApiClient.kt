/*
 * Callers write ApiClient.teletextApi, as the room activity does, or teletextApi(client); both
 * return the one shared instance.
 */
package com.mirezo.teletext.net

import com.mirezo.library.net.ApiClient

/**
 * Created once on first access, with lazy's default synchronized initialization, and shared
 * afterwards.
 */
private val teletextApiLazy = lazy { ApiClient.instance.retrofit.create(TeletextApi::class.java) }

val ApiClient.teletextApi : TeletextApi
    get() = teletextApiLazy.value

fun teletextApi(client: ApiClient): TeletextApi = client.teletextApi
