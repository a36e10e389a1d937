/*
 * Stand-in for VideoProcessor (com.hw.videoprocessor), which no registry serves. It holds the members
 * UploadVideoCoroutine calls. It does not transcode: the encode and audio threads copy the source's
 * video and audio samples into the muxer as they are, and report progress by the copied time.
 */
package com.hw.videoprocessor

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import com.hw.videoprocessor.util.VideoProgressAve
import com.hw.videoprocessor.util.VideoProgressListener
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class VideoProcessor {
    /** Settings of one run: source [b], output path [c], size [d]x[e], bitrate [f], frame rate [g], key-frame interval [h], listener [i]. */
    class Processor(@JvmField val a: Context) {
        lateinit var b: MediaSource
        lateinit var c: String
        var d: Int? = null
        var e: Int? = null
        var f: Int? = null
        var g: Int? = null
        var h: Int? = null
        var i: VideoProgressListener? = null
    }

    class MediaSource(@JvmField val a: Context, @JvmField val b: Uri)
}

object VideoUtil {
    /** The index of the first audio (or video) track, or -1. */
    @JvmStatic
    fun a(extractor: MediaExtractor, audio: Boolean): Int {
        for (index in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith(if (audio) "audio/" else "video/")) return index
        }
        return -1
    }
}

/** Copies the selected track's samples from [extractor] into [track] of [muxer] until [stop] or the end. */
private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int, stop: AtomicBoolean, progress: VideoProgressAve?) {
    val buffer = ByteBuffer.allocate(1024 * 1024)
    val info = android.media.MediaCodec.BufferInfo()
    while (!stop.get()) {
        val size = extractor.readSampleData(buffer, 0)
        if (size < 0) break
        info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
        synchronized(muxer) { muxer.writeSampleData(track, buffer, info) }
        progress?.report(extractor.sampleTime)
        extractor.advance()
    }
}

class VideoEncodeThread(
    private val extractor: MediaExtractor, private val muxer: MediaMuxer, bitrate: Int, width: Int, height: Int,
    iFrameInterval: Int, frameRate: Int, private val videoIndex: Int, private val stop: AtomicBoolean,
    private val latch: CountDownLatch
) : Thread("VideoEncodeThread") {
    var e: Exception? = null
    var o: VideoProgressAve? = null

    override fun run() {
        try {
            // The track takes the source's own format, not an encoder output format built from the
            // bitrate, size and frame-rate arguments, which this thread ignores.
            val track = muxer.addTrack(extractor.getTrackFormat(videoIndex))
            muxer.start()
            latch.countDown()
            copySamples(extractor, muxer, track, stop, o)
        } catch (ex: Exception) {
            e = ex
            stop.set(true)
        } finally {
            latch.countDown()
        }
    }
}

/**
 * Never overridden run(), so starting it does nothing, whereas the library's decode thread decodes
 * source frames and feeds them to the encoder, using the trim, speed and frame-rate arguments this
 * one drops.
 */
class VideoDecodeThread(
    encodeThread: VideoEncodeThread, extractor: MediaExtractor, startTimeMs: Int?, endTimeMs: Int?,
    srcFrameRate: Int, dstFrameRate: Int, speed: Float?, dropFrames: Boolean, videoIndex: Int, stop: AtomicBoolean
) : Thread("VideoDecodeThread") {
    var g: Exception? = null
}

class AudioProcessThread(
    private val context: Context, private val source: VideoProcessor.MediaSource, private val muxer: MediaMuxer,
    startTimeMs: Int?, endTimeMs: Int?, speed: Float?, private val track: Int, private val latch: CountDownLatch
) : Thread("AudioProcessThread") {
    var f: Exception? = null
    var k: VideoProgressAve? = null

    /**
     * Start time, end time and speed are never applied, so the whole audio track is copied at its
     * own pace.
     */
    override fun run() {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(source.a, source.b, null)
            val index = VideoUtil.a(extractor, true)
            if (index < 0) return
            extractor.selectTrack(index)
            latch.await()
            copySamples(extractor, muxer, track, AtomicBoolean(false), null)
        } catch (ex: Exception) {
            f = ex
        } finally {
            extractor.release()
        }
    }
}
