/*
 * Builds a PeerConnectionFactory whose video encoder and decoder factories share one EGL context,
 * and whose Java audio device module turns each batch of recorded samples into a decibel level. A
 * coroutine on the main dispatcher then pushes that level to the callback every 100 ms. Both the
 * sample math and the loop depend on isRunning, which only the callback constructor sets to true.
 */
package com.mirezo.lcps.webrtc

import com.mirezo.library.BaseApplication

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.log10

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

class WebRTCFactoryManager {
    val eglBase = EglBase.create()
    /**
     * Ten times log10 of the mean squared 16-bit sample. Full-scale samples of 32767 give about
     * 90.3; all-zero samples give negative infinity. It is written from the audio callback and
     * read by the polling loop.
     */
    var microphoneVolume: Double = 0.0
    val peerConnectionFactory: PeerConnectionFactory
    private var volumeCallback: MicrophoneVolumeCallback? = null
    /**
     * Once this is false, the loop exits and nothing in this class restarts it.
     */
    var isRunning = false

    constructor() {
        // Initialization has to run before PeerConnectionFactory.builder() below.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(BaseApplication.context)
                .setFieldTrials("WebRTC-H264HighProfile/Enabled/").setEnableInternalTracer(true)
                .createInitializationOptions()
        )
        val audioDeviceModule: AudioDeviceModule = JavaAudioDeviceModule.builder(BaseApplication.context)
            .setSamplesReadyCallback { samples ->
                if (isRunning) {
                    // Each 16-bit little-endian sample takes two bytes; a trailing odd byte is dropped.
                    val short = ShortArray(samples.data.size / 2)
                    ByteBuffer.wrap(samples.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()[short]
                    var sum: Long = 0
                    for (value in short) {
                        // A single square, at most 32768², still fits in an Int; the Long sum
                        // keeps many of them from overflowing.
                        sum += (value * value).toLong()
                    }
                    // Mean power of the recorded samples, in decibels
                    if (short.isNotEmpty()) {
                        microphoneVolume = 10 * log10(sum / short.size.toDouble())
                    }
                }
            }.createAudioDeviceModule()
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoDecoderFactory(
                DefaultVideoDecoderFactory(
                    eglBase.eglBaseContext
                )
            )
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(
                    eglBase.eglBaseContext,
                    true,
                    true
                )
            )
            .setOptions(PeerConnectionFactory.Options())
            .createPeerConnectionFactory()
        // Reports the measured volume every 100 ms while running
        CoroutineScope(Dispatchers.Main).launch {
            // launch on Dispatchers.Main posts the loop, so its first check of isRunning comes
            // later. With the no-arg constructor isRunning stays false and the loop ends at once.
            while (isRunning) {
                // This skips negative infinity from silence and the negative levels that come from
                // a mean square below 1.
                if (microphoneVolume > 0) {
                    volumeCallback?.onMicrophoneVolume(microphoneVolume)
                }
                delay(100)
            }
        }
    }

    /**
     * this() runs first and builds the factory and the loop; only then are the callback and
     * isRunning set.
     */
    constructor(microphoneVolumeCallback: MicrophoneVolumeCallback) : this() {
        this.volumeCallback = microphoneVolumeCallback
        this.isRunning = true
    }

    interface MicrophoneVolumeCallback {
        fun onMicrophoneVolume(microphoneVolume: Double)
    }
}
