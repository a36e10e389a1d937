/*
 * Whatever ApiClient is passed, the service comes from ApiClient.instance. It is created once on
 * first access and then shared.
 */
package com.mirezo.upload.net

import com.mirezo.library.net.ApiClient

private val mediaUploadApiLazy = lazy {
    ApiClient.instance.retrofit.create(MediaUploadApi::class.java)
}

val ApiClient.mediaUploadApi: MediaUploadApi
    get() = mediaUploadApiLazy.value

@JvmName("mediaUploadApiOf")
fun getMediaUploadApi(apiClient: ApiClient): MediaUploadApi = apiClient.mediaUploadApi
