/*
 * Extends OkHttp's ResponseBody, overriding contentType, contentLength and source, which supply a
 * body's media type, length and byte stream; ProgressSource keeps a nullable reference to this
 * class.
 */
package com.mirezo.library.net.download

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource

/**
 * 自定义responseBody
 */
class ProgressResponseBody : ResponseBody() {
    override fun contentType(): MediaType? {
        TODO("Not yet implemented")
    }

    override fun contentLength(): Long {
        TODO("Not yet implemented")
    }

    override fun source(): BufferedSource {
        TODO("Not yet implemented")
    }
}
