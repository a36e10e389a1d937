// Stand-in for the WebRTC Android SDK's audio device module (org.webrtc.audio): there is no
// microphone or speaker, so no recorded samples are ever reported.
package org.webrtc.audio

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {

    class AudioSamples(val data: ByteArray)

    fun interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    class Builder(context: android.content.Context) {
        /**
         * The callback is dropped, unlike the SDK, which calls it with recorded microphone
         * samples.
         */
        fun setSamplesReadyCallback(callback: SamplesReadyCallback) = this
        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic
        fun builder(context: android.content.Context) = Builder(context)
    }
}
