/*
 * Stand-in for VideoProcessor's helpers (com.hw.videoprocessor.util), which no registry serves: the
 * members UploadVideoCoroutine calls.
 */
package com.hw.videoprocessor.util

import android.media.MediaFormat

fun interface VideoProgressListener {
    fun onProgress(progress: Float)
}

/** Turns the copied sample time into a 0..1 fraction of [d]..[e] ms (played at speed [f]) for the listener. */
class VideoProgressAve(private val listener: VideoProgressListener?) {
    var f: Float? = null
    var d: Int = 0
    var e: Int = 0

    fun report(timeUs: Long) {
        if (e <= d) return
        listener?.onProgress(((timeUs / 1000f - d) / (e - d)).coerceIn(0f, 1f))
    }
}

object AudioUtil {
    /** AAC sampling-frequency index by sample rate. */
    @JvmField
    val a: Map<Int, Int> = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
        .withIndex().associate { it.value to it.index }

    /** The largest input buffer the format asks for, or 100 KB. */
    @JvmStatic
    fun a(format: MediaFormat): Int =
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 100 * 1024
}
