// Stand-in for the WebRTC Android SDK (org.webrtc): the factory, EGL and codec factories, with no
// native library, no GPU and no codecs. Peer connections it makes signal on one background thread.
package org.webrtc

import org.webrtc.audio.AudioDeviceModule
import java.util.concurrent.Executors

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    /**
     * Does nothing here, unlike the SDK, where release frees the EGL context.
     */
    fun release() {}

    companion object {
        @JvmStatic
        fun create() = EglBase()
    }
}

class DefaultVideoDecoderFactory(sharedContext: EglBase.Context?)

class DefaultVideoEncoderFactory(sharedContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class PeerConnectionFactory private constructor() {

    class Options

    class InitializationOptions private constructor() {
        class Builder(context: android.content.Context) {
            /**
             * Field trials are dropped here, while the SDK hands them to its native library.
             */
            fun setFieldTrials(fieldTrials: String) = this
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: android.content.Context) = Builder(context)
        }
    }

    class Builder {
        fun setAudioDeviceModule(module: AudioDeviceModule) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setOptions(options: Options) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    private val signaling = Executors.newSingleThreadExecutor { r -> Thread(r, "signaling_thread").apply { isDaemon = true } }

    /**
     * The configuration is ignored here, unlike the SDK, which applies it.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection =
        PeerConnection(signaling, observer)

    fun createLocalMediaStream(label: String) = MediaStream(label)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    fun dispose() {
        signaling.shutdown()
    }

    companion object {
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}
