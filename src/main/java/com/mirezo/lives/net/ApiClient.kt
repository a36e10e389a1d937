/*
 * Builds the push API from the shared Retrofit instance once and exposes it on ApiClient.
 */
package com.mirezo.lives.net

import com.mirezo.library.net.ApiClient

val livesPushApiLazy = lazy {
    ApiClient.instance.retrofit.create(LivesPushApi::class.java)
}

val ApiClient.livesPushApi: LivesPushApi by livesPushApiLazy

fun livesPushApi(client: ApiClient): LivesPushApi = client.livesPushApi
