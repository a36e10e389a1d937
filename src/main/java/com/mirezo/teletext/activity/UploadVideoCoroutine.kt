/*
 * Compresses a locally picked video when asked to, then uploads it, as a coroutine body written
 * directly against SuspendLambda whose invokeSuspend runs straight through with no suspension
 * point. When needCompress is set, it reads the source's size, frame rate and bitrate and computes
 * a target that fits within 1280x720 (or 720x1280 for portrait). Only if the size changes is the
 * video re-encoded into a new MP4, by decode, encode and audio threads that are joined before it
 * goes on. The shared uriRef and the activity's first chosen item are then pointed at the result.
 * VideoUploader sends whatever uriRef holds and reports progress, completion and errors back to
 * the activity.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package com.mirezo.teletext.activity

import android.content.ContentResolver
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import androidx.core.net.toFile
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.library.net.upload.VideoUploadCallback
import com.mirezo.library.net.upload.VideoUploader
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.utils.isAppFile
import com.hw.videoprocessor.AudioProcessThread
import com.hw.videoprocessor.VideoDecodeThread
import com.hw.videoprocessor.VideoEncodeThread
import com.hw.videoprocessor.VideoProcessor
import com.hw.videoprocessor.VideoUtil
import com.hw.videoprocessor.util.AudioUtil
import com.hw.videoprocessor.util.VideoProgressAve
import com.hw.videoprocessor.util.VideoProgressListener
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * uriRef is a mutable holder shared with the caller: it is read for the source, replaced with the
 * compressed copy, and read again in the upload callback, so the caller sees the final URI.
 */
class UploadVideoCoroutine(
    private val activity: TeletextRoomActivity,
    private val needCompress: Boolean,
    private val uriRef: Ref.ObjectRef<Uri?>,
    completion: Continuation<Any?>?
): SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Set from the receiver scope by invoke and create.
     */
    private var scope: CoroutineScope? = null
    /**
     * Builds a fresh instance bound to p2 and runs its body at once on the calling thread. Because
     * the compression joins worker threads, this call blocks until encoding ends and the upload
     * has been started.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any {
        val second = UploadVideoCoroutine(activity, needCompress, uriRef, p2 as Continuation<Any?>)
        second.scope = p1
        second.invokeSuspend(Result.success(Unit))
        return Unit
    }
    /**
     * Rethrows any failure carried in by the continuation before doing work.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        if (needCompress) {
            var videoUri = uriRef.element!!
            when (videoUri.scheme) {
                ContentResolver.SCHEME_CONTENT,
                ContentResolver.SCHEME_FILE -> {
                    // 视频获取属性
                    val retriever = MediaMetadataRetriever()
                    // Metadata is read through the application context, so both content and file
                    // URIs are accepted.
                    retriever.setDataSource(Utils.getApp(), videoUri)
                    // 视频宽度(像素)
                    val w: Int = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
                        ?: 0
                    // 视频高度(像素)
                    val h: Int = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
                        ?: 0
                    // 视频帧率(fps)
                    var f: Int =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)
                            ?.toFloat()
                            ?.toInt()
                            ?: 0
                    // 视频比特率 (bps)
                    val b: Int =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toInt()
                            ?: 0
                    LogUtils.dTag("videoCompress", "w:${w} h:${h} f:${f} b:${b}")
                    // The retriever is released before validation so that the throw below does not
                    // leave it open.
                    retriever.release()
                    // Missing width or height metadata becomes 0 above and aborts here, before any
                    // output file is created.
                    if (w == 0 || h == 0) {
                        throw RuntimeException("无法获得视频部分信息 w:${w} h:${h} f:${f} b:${b}")
                    }
                    // 压缩目标格式
                    val maxSide = max(w, h)
                    // Bounding box for the output: the long side is capped at 1280 and the short
                    // side at 720.
                    val mimW = 1280
                    val mimH = 720
                    // Scaling happens only when the long side exceeds 1280 or the short side
                    // exceeds 720; an exact 1280x720 or 720x1280 source passes through unchanged.
                    val (outW, outH) =
                        if (maxSide > mimW || min(w, h) > mimH) {
                            // Keeps the aspect ratio while fitting the box. For example, 2000x1000
                            // has ratio 2.0, which is at least 1280/720, so it becomes 1280x640;
                            // 1500x1200 has ratio 1.25, so it becomes 900x720.
                            val widthHeightRatio = w.toFloat() / h
                            when (w >= h) {
                                true -> {
                                    if (widthHeightRatio >= mimW.toFloat() / mimH) {
                                        mimW to (mimW / widthHeightRatio).toInt()
                                    } else {
                                        (mimH * widthHeightRatio).toInt() to mimH
                                    }
                                }
                                // Portrait case: 1000x2000 has ratio 0.5, which is below 720/1280,
                                // so it becomes 640x1280; a ratio at or above 0.5625 fixes the
                                // width at 720 instead.
                                false -> {
                                    if (widthHeightRatio >= mimH.toFloat() / mimW) {
                                        mimH to (mimH / widthHeightRatio).toInt()
                                    } else {
                                        (mimW * widthHeightRatio).toInt() to mimW
                                    }
                                }
                            }
                        } else {
                            w to h
                        }
                    // f
                    f = if (f > 24 || f == 0) 24 else f
                    // b
                    val ratio = (outW / w.toFloat()) * (outH / h.toFloat())
                    var b2 = (b * ratio).toInt()
                    // A zero result (unknown source bitrate) or anything above 3145728 bps is
                    // replaced by 3145728.
                    b2 = if (b2 > 3145728 || b2 == 0) 3145728 else b2
                    // Re-encoding is skipped entirely when the size is unchanged, even if the
                    // frame rate or bitrate would differ; videoUri then stays the original.
                    if (w != outW || h != outH) {
                        val outputDir =
                            Utils.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        // A millisecond timestamp makes the name unique. Any leftover file is
                        // removed and an empty one is created, so the muxer writes to a fresh
                        // path.
                        val outputFileName = "video${System.currentTimeMillis()}.mp4"
                        val copyFile = File(outputDir, outputFileName)
                        if (copyFile.exists()) {
                            copyFile.delete()
                        }
                        copyFile.createNewFile()
                        // 压缩
                        with(VideoProcessor.Processor(Utils.getApp())) {
                            // this.b is required here because the local Int b would otherwise be
                            // picked over the receiver's member.
                            this.b = VideoProcessor.MediaSource(Utils.getApp(), videoUri)
                            c = copyFile.path
                            d = outW
                            e = outH
                            // g receives the local frame-rate variable f, while the receiver's f
                            // gets the bitrate b2. That is why the receiver's f is written as
                            // this.f.
                            g = f
                            this.f = b2
                            // Progress is posted to the activity's progressScope rather than shown
                            // directly, because the callback is invoked from the worker threads.
                            i = VideoProgressListener { progress: Float ->
                                activity.progressScope.launch {
                                    activity.showUploadProgress(progress)
                                }
                            }
                            // Runs the whole transcode inline using the values just set on the
                            // processor.
                            apply {
                                val sourceRetriever = MediaMetadataRetriever()
                                sourceRetriever.setDataSource(this.b.a, this.b.b)
                                val sourceWidth = Integer.parseInt(
                                    sourceRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                                )
                                val sourceHeight = Integer.parseInt(
                                    sourceRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                                )
                                val rotation = Integer.parseInt(
                                    sourceRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                                )
                                val sourceBitrate = Integer.parseInt(
                                    sourceRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                                )
                                val durationMs = Integer.parseInt(
                                    sourceRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                )
                                sourceRetriever.release()
                                // f was already set to b2 above, so the source bitrate is used
                                // only if that assignment is removed.
                                if (this.f == null) {
                                    this.f = sourceBitrate
                                }
                                if (this.h == null) {
                                    this.h = 1
                                }
                                // d and e were set to outW and outH above, so these normally
                                // resolve to the computed target size.
                                val width = if (d != null) d!!.toInt() else sourceWidth
                                val height = if (e != null) e!!.toInt() else sourceHeight

                                // 宽高不能为奇数
                                val finalWidth = if (width % 2 == 0) width else width + 1
                                // Odd sizes are rounded up by one, for example 719 becomes 720.
                                val finalHeight = if (height % 2 == 0) height else height + 1
                                val rotatedWidth = finalWidth
                                val rotatedHeight = finalHeight
                                val videoWidth: Int
                                val videoHeight: Int
                                // For a source rotated 90 or 270 degrees, the width and height
                                // handed to the encoder are swapped; 1280x720 with rotation 90 is
                                // passed as 720 wide and 1280 high.
                                if (rotation != 90 && rotation != 270) {
                                    // 横屏视频
                                    videoWidth = rotatedWidth
                                    videoHeight = rotatedHeight
                                } else {
                                    // 竖屏视频
                                    videoWidth = rotatedHeight
                                    videoHeight = rotatedWidth
                                }

                                // This single extractor is shared by the decode and encode
                                // threads; its video track is selected and rewound further down.
                                val mediaExtractor = MediaExtractor()
                                mediaExtractor.setDataSource(this.b.a, this.b.b, null)

                                val videoIndex =
                                    VideoUtil.a(mediaExtractor, false)
                                val audioIndex =
                                    VideoUtil.a(mediaExtractor, true)

                                val mediaMuxer =
                                    MediaMuxer(c, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                                var audioTrack = 0
                                // An audio track is added to the muxer only when the source has
                                // one; otherwise audioTrack stays 0.
                                if (audioIndex >= 0) {

                                    val audioFormat = mediaExtractor.getTrackFormat(audioIndex)
                                    // The source audio bitrate is kept when present, else 192000
                                    // bps is used.
                                    val bitRate = if (audioFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                        audioFormat.getInteger(MediaFormat.KEY_BIT_RATE)
                                    } else {
                                        192000
                                    }
                                    val sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                    val channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                    // aac音频帧最大大小
                                    val max = AudioUtil.a(audioFormat)
                                    // 得到音频格式编码
                                    val mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount).apply {
                                        setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max)
                                    }
                                    // 音频配置，这里设定AAC LC
                                    val a = AudioUtil.a
                                    // seqNumber comes from AudioUtil.a keyed by sample rate, with
                                    // 4 used when the rate is not in it.
                                    var seqNumber = 4
                                    if (a.containsKey(sampleRate)) {
                                        seqNumber = a[sampleRate]!!
                                    }
                                    // Two bytes are packed into csd-0. The first holds 2 in its
                                    // top five bits and the upper three bits of seqNumber; the
                                    // second holds seqNumber's low bit at bit 7 and channelCount
                                    // from bit 3.
                                    val sqc = ByteBuffer.allocate(2)
                                    sqc.put(0, ((2 shl 3) or (seqNumber shr 1)).toByte())
                                    sqc.put(1, (((seqNumber and 0x01) shl 7) or (channelCount shl 3)).toByte())
                                    mediaFormat.setByteBuffer("csd-0", sqc)
                                    // 注册音频轨道
                                    audioTrack = mediaMuxer.addTrack(mediaFormat)
                                }

                                mediaExtractor.selectTrack(videoIndex)
                                // Rewinds to the sync sample at or before time 0 so decoding
                                // starts from the beginning.
                                mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

                                // One progress aggregator is built around the listener i, with the
                                // source duration in milliseconds, and is shared by the encode and
                                // audio threads below.
                                val videoProgressAve =
                                    VideoProgressAve(i).apply {
                                        this.f = null
                                        d = 0
                                        e = durationMs
                                    }

                                // latch is passed to both the encode and audio threads, and stop
                                // is passed to both the encode and decode threads.
                                val latch = CountDownLatch(1)
                                val stop = AtomicBoolean(false)

                                val videoEncodeThread =
                                    VideoEncodeThread(
                                        mediaExtractor,
                                        mediaMuxer,
                                        this.f!!,
                                        videoWidth,
                                        videoHeight,
                                        this.h!!,
                                        g ?: 20,
                                        videoIndex,
                                        stop,
                                        latch
                                    )

                                // 源视频帧率：优先读取轨道信息，读不到时按采样数和时长估算
                                var inputFrameRate: Int
                                // A separate extractor reads the frame rate so that the shared
                                // extractor's track selection and position are not disturbed. An
                                // IOException or a missing key yields -1.
                                val frameRateExtractor = MediaExtractor()
                                try {
                                    frameRateExtractor.setDataSource(this.b.a, this.b.b, null)
                                    val trackFormat =
                                        frameRateExtractor.getTrackFormat(VideoUtil.a(frameRateExtractor, false))
                                    inputFrameRate = if (trackFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                        trackFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
                                    } else {
                                        -1
                                    }
                                } catch (e: IOException) {
                                    inputFrameRate = -1
                                } finally {
                                    frameRateExtractor.release()
                                }
                                // Fallback: every video sample is counted and the rate is rounded
                                // up from count over the last sample time. For example, 300
                                // samples with the last at 9,966,666 µs gives 30.1, which becomes
                                // 31.
                                if (inputFrameRate <= 0) {
                                    val sampleExtractor = MediaExtractor()
                                    sampleExtractor.setDataSource(this.b.a, this.b.b, null)
                                    sampleExtractor.selectTrack(VideoUtil.a(sampleExtractor, false))
                                    var frameCount = 0
                                    var lastSampleTime = 0L
                                    while (true) {
                                        val sampleTime = sampleExtractor.sampleTime
                                        if (sampleTime < 0L) {
                                            break
                                        }
                                        frameCount++
                                        sampleExtractor.advance()
                                        lastSampleTime = sampleTime
                                    }
                                    sampleExtractor.release()
                                    inputFrameRate =
                                        Math.ceil((frameCount / (lastSampleTime / 1000.0f / 1000.0f)).toDouble()).toInt()
                                }

                                // The decoder feeds videoEncodeThread, reads the shared extractor
                                // and uses the measured input frame rate together with the target
                                // rate g (20 if unset).
                                val videoDecodeThread =
                                    VideoDecodeThread(
                                        videoEncodeThread,
                                        mediaExtractor,
                                        null,
                                        null,
                                        inputFrameRate,
                                        g ?: 20,
                                        null,
                                        true,
                                        videoIndex,
                                        stop
                                    )

                                // The audio thread gets the processor's source and the muxer track
                                // index registered above.
                                val audioProcessThread =
                                    AudioProcessThread(
                                        a,
                                        this.b,
                                        mediaMuxer,
                                        null,
                                        null,
                                        null,
                                        audioTrack,
                                        latch
                                    )

                                videoEncodeThread.o = videoProgressAve
                                audioProcessThread.k = videoProgressAve

                                // All three threads run concurrently.
                                videoDecodeThread.start()
                                videoEncodeThread.start()
                                audioProcessThread.start()

                                try {
                                    val st = System.currentTimeMillis()
                                    // The decode and encode threads are joined before the audio
                                    // thread. An interruption is only printed, and the code still
                                    // falls through to release and the error check.
                                    videoDecodeThread.join()
                                    videoEncodeThread.join()
                                    val st2 = System.currentTimeMillis()
                                    audioProcessThread.join()
                                    val e = System.currentTimeMillis()
                                    val r = String.format("编解码:%dms,音频:%dms", st2 - st, e - st)
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                }
                                try {
                                    // Muxer and extractor are released after all joins; failures
                                    // while releasing are ignored.
                                    mediaMuxer.release()
                                    mediaExtractor.release()
                                } catch (e: java.lang.Exception) {
                                }
                                // 检查错误
                                (videoEncodeThread.e ?: videoDecodeThread.g ?: audioProcessThread.f)?.let { throw it }
                            }
                            // Reached only when the transcode threw nothing; from here on the
                            // compressed copy replaces the source.
                            videoUri = Uri.fromFile(copyFile)
                        }
                    }
                }
                else -> throw RuntimeException("只能压缩本地视频")
            }
            // 删掉APP沙盒video
            if (uriRef.element!!.isAppFile() && videoUri != uriRef.element) {
                uriRef.element!!.toFile().delete()
            }
            // 已选择项目
            activity.chooseItems[0].uri = videoUri
            // 待上传文件视频
            uriRef.element = videoUri
        }

        // When needCompress is false this is the original URI, uploaded as is.
        val videoUri = uriRef.element!!

        // 上传视频
        with(VideoUploader(videoUri, object : VideoUploadCallback {
            override fun onProgress(progress: Float) {
                // Progress is a fraction, for example 0.456 shows as 45.6%.
                MireZoLoader.instance.updateMessage(
                    String.format("视频上传中:%.1f%%", progress * 100)
                )
            }

            override fun onComplete(url: String, duration: Long) {
                // The network URL is set on the chosen item before the report is launched.
                activity.chooseItems[0].setNetUrl(url, false)

                // The report and the cleanup run in completionScope. The local file is deleted
                // only after reportUploadedVideo returns, and only if it is in app storage.
                activity.completionScope.launch {
                    activity.reportUploadedVideo(
                        url,
                        1,
                        duration
                    )
                    if (uriRef.element!!.isAppFile()) {
                        uriRef.element!!.toFile().delete()
                    }
                }

                // Called straight after launching, without waiting for the report coroutine.
                activity.onUploadFinished()
            }

            // The loader is dismissed before the toast so the error is not hidden behind it.
            override fun onError(message: String) {
                // 隐藏弹框
                MireZoLoader.instance.dismissAll()
                activity.showErrorToast(message)
            }
        })) { execute() }

        // Unit marks the body as finished, with nothing left to resume.
        return@invokeSuspend Unit
    }

    /**
     * Copies the captured values into a new instance bound to completion and stores value as its
     * scope; unlike invoke, it does not run the body.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val create = UploadVideoCoroutine(activity, needCompress, uriRef, completion as Continuation<Any?>)
        create.scope = value as CoroutineScope?
        return create as Continuation<Unit>
    }
}
