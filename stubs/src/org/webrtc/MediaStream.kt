// Stand-in for the WebRTC Android SDK (org.webrtc): streams, tracks, sources, the renderer view and
// the cameras. A device with one front and one back camera that captures nothing; no frames flow.
package org.webrtc

import android.util.AttributeSet
import android.view.SurfaceView
import java.util.LinkedList

interface VideoSink

interface CapturerObserver

open class MediaStreamTrack(private val id: String) {
    private var enabled = true
    fun id() = id
    fun enabled() = enabled
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
}

class VideoTrack(id: String) : MediaStreamTrack(id) {
    private val sinks = ArrayList<VideoSink>()
    fun addSink(sink: VideoSink) {
        if (sink !in sinks) sinks.add(sink)
    }
    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }
}

class AudioTrack(id: String) : MediaStreamTrack(id) {
    /**
     * Ignored here; WebRTC applies it as a gain from 0 to 10.
     */
    fun setVolume(volume: Double) {}
}

class MediaStream(val label: String) {
    @JvmField val audioTracks = LinkedList<AudioTrack>()
    @JvmField val videoTracks = LinkedList<VideoTrack>()
    fun addTrack(track: AudioTrack?) = track != null && audioTracks.add(track)
    fun addTrack(track: VideoTrack?) = track != null && videoTracks.add(track)
    /**
     * Only empties the lists; WebRTC's dispose also disposes every track and frees the native
     * stream.
     */
    fun dispose() {
        audioTracks.clear()
        videoTracks.clear()
    }
}

class VideoSource {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun adaptOutputFormat(width: Int, height: Int, portraitWidth: Int, portraitHeight: Int, fps: Int) {}
    fun dispose() {}
}

class AudioSource {
    fun dispose() {}
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        /**
         * Always returns a helper and starts no thread, while WebRTC's create starts a handler
         * thread and may return null.
         */
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
    interface RendererEvents
}

/** A plain SurfaceView that takes the renderer's settings and draws nothing. */
class SurfaceViewRenderer @JvmOverloads constructor(context: android.content.Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {}
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun release() {}
}

class CameraVideoCapturer internal constructor(private var deviceName: String) {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    fun initialize(helper: SurfaceTextureHelper?, context: android.content.Context, observer: CapturerObserver?) {}
    fun startCapture(width: Int, height: Int, framerate: Int) {}
    fun stopCapture() {}
    fun dispose() {}

    /** Switches to the next camera and reports, from another thread, whether it faces the front. */
    fun switchCamera(handler: CameraSwitchHandler?) {
        // Switches even when capture was never started, where WebRTC reports that the camera is
        // not running.
        deviceName = if (deviceName == FRONT) BACK else FRONT
        Thread { handler?.onCameraSwitchDone(deviceName == FRONT) }.start()
    }

    internal companion object {
        const val BACK = "0"
        const val FRONT = "1"
    }
}

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun isBackFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer
}

open class Camera1Enumerator(captureToTexture: Boolean) : CameraEnumerator {
    override val deviceNames = arrayOf(CameraVideoCapturer.BACK, CameraVideoCapturer.FRONT)
    override fun isFrontFacing(deviceName: String) = deviceName == CameraVideoCapturer.FRONT
    override fun isBackFacing(deviceName: String) = deviceName == CameraVideoCapturer.BACK
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?) =
        CameraVideoCapturer(deviceName)
}

class Camera2Enumerator(context: android.content.Context) : Camera1Enumerator(true) {
    companion object {
        /**
         * Always true, while WebRTC returns false for a camera that only offers the LEGACY
         * hardware level.
         */
        @JvmStatic
        fun isSupported(context: android.content.Context) = true
    }
}
