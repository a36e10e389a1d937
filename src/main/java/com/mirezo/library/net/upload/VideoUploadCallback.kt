/*
 * Callbacks for upload progress as a float, completion with location and size, or error text.
 */
package com.mirezo.library.net.upload

interface VideoUploadCallback {
    fun onProgress(progress: Float)
    fun onComplete(location: String, size: Long)
    fun onError(error: String)
}
