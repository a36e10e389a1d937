/*
 * Publishes the device's camera and microphone over WebRTC to any number of remote viewers, each
 * held as a PeerConnection keyed by a signalling id. Construction sets up the preview renderer,
 * picks a camera and starts capture into one shared local MediaStream with a video and an audio
 * track. It then opens an LcpsPushSocket that calls back through the LcpsPushEvent methods. For
 * each id, createPeerConnection attaches the stream, creates an offer and sends it and local ICE
 * candidates over the socket. setRemoteSdp and addRemoteIceCandidate apply the remote side's
 * replies, and closePeer tears one connection down.
 */
package com.mirezo.lcps.lcps

import android.graphics.PixelFormat
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.lcps.webrtc.CommonPeerConnectionObserver
import com.mirezo.lcps.webrtc.CommonSdpObserver
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * localPreViewCompleted runs once per createPeerConnection call; iceConnected reports true on
 * CONNECTED and false on FAILED; onError receives camera and socket failure texts.
 */
class LcpsPushEngine(
    private val factory: PeerConnectionFactory,
    private val sharedContext: EglBase.Context,
    private val mirror: Boolean,
    url: String,
    stream: String,
    private val localSurfaceView: SurfaceViewRenderer,
    private val localPreViewCompleted: () -> Unit,
    private val iceConnected: (Boolean) -> Unit,
    private val onError: ((String) -> Unit)?
) : LcpsPushEvent {

    private val tag: String? = LcpsPushEngine::class.simpleName

    private val app = Utils.getApp()

    /**
     * Entries are added in createPeerConnection and removed in closePeer; the other per-peer
     * methods use ?. so events for an unknown id do nothing.
     */
    val peerConnections = HashMap<String, PeerConnection>()
    private lateinit var localStream: MediaStream
    private var frontCameraId: String? = null
    private var backCameraId: String? = null
    var capturer: CameraVideoCapturer? = null
    var videoSource: VideoSource? = null
    var surfaceTextureHelper: SurfaceTextureHelper? = null
    var videoTrack: VideoTrack? = null
    var audioSource: AudioSource? = null
    var audioTrack: AudioTrack? = null

    var socket: LcpsPushSocket? = null

    init {
        localSurfaceView.init(sharedContext, null)
        localSurfaceView.setMirror(mirror)
        localSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        localSurfaceView.setZOrderOnTop(true)
        localSurfaceView.setEnableHardwareScaler(true)
        localSurfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
        localStream = this.factory.createLocalMediaStream("LocalStreamLabel")

        // Camera1Enumerator(true) captures to a texture, matching the SurfaceTextureHelper path
        // used below.
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(app)) {
            Camera2Enumerator(app)
        } else {
            Camera1Enumerator(true)
        }
        // If several cameras face the same way, the last one listed is kept.
        for (deviceName in enumerator.deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
            frontCameraId = deviceName
            } else if (enumerator.isBackFacing(deviceName)){
                backCameraId = deviceName
            }
        }
        // Mirrored preview uses the front camera, otherwise the back camera
        val cameraId = if (mirror) frontCameraId else backCameraId
        // When no camera has the needed facing, capturer stays null and the stream carries only
        // the audio track.
        capturer = cameraId?.let { enumerator.createCapturer(it, null) }
        if (this.capturer == null) {
            onError?.invoke("没有找到摄像头")
        } else {
            videoSource = this.factory.createVideoSource(false)
            // Both orientations are capped at 640x360 and 15 fps, the same size and rate requested
            // from the camera below.
            videoSource?.adaptOutputFormat(640, 360, 640, 360, 15)
            // Uses the same EGL context as localSurfaceView, so captured texture frames can be
            // drawn by the preview.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", sharedContext)
            capturer?.initialize(surfaceTextureHelper, app, videoSource?.capturerObserver)
            capturer?.startCapture(640, 360, 15)
            videoTrack = this.factory.createVideoTrack("VideoTrack", videoSource)
            videoTrack?.addSink(localSurfaceView)
            localStream.addTrack(videoTrack)
        }
        val constraints = MediaConstraints()
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "googEchoCancellation", "true"
            )
        )
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "googAutoGainControl", "true"
            )
        )
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "googHighpassFilter", "true"
            )
        )
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "googNoiseSuppression", "true"
            )
        )
        audioSource = this.factory.createAudioSource(constraints)
        audioTrack = this.factory.createAudioTrack("AudioTrack", audioSource)
        localStream.addTrack(audioTrack)
        audioTrack?.setVolume(1.0)
        // Connecting last means signalling callbacks only arrive after localStream already holds
        // its tracks, since createPeerConnection adds the stream as it is.
        socket = LcpsPushSocket(stream, url, this).also {
            it.connect()
        }
    }

    override fun onError(t: Throwable) {
        // A Throwable without a message is dropped and never reaches the onError callback.
        onError?.invoke(t.message ?: return)
    }

    /**
     * The stream is removed before close and dispose, and the entry is removed last, so later
     * events for this id are ignored.
     */
    override fun closePeer(id: String) {
        LogUtils.dTag(tag, "远程通知关闭推流")
        peerConnections[id]?.removeStream(localStream)
        peerConnections[id]?.close()
        peerConnections[id]?.dispose()
        peerConnections.remove(id)
    }

    override fun addRemoteIceCandidate(id: String, iceCandidate: IceCandidate) {
        peerConnections[id]?.addIceCandidate(iceCandidate)
    }

    override fun setRemoteSdp(id: String, sdp: SessionDescription) {
        peerConnections[id]?.setRemoteDescription(object : CommonSdpObserver(tag!!) {
           override fun onSetSuccess() {
                LogUtils.dTag(tag, "id:$id 发起端设置远程sdp完毕, 开始推流操作")
            }
        }, sdp)
    }

    override fun createPeerConnection(id: String, iceServers: JsonArray) {
        localPreViewCompleted()
        peerConnections[id] = this@LcpsPushEngine.factory.createPeerConnection(
            PeerConnection.RTCConfiguration(iceServers.map {
                val item = it.asJsonObject
                val urls = item["urls"].asJsonArray.map { url ->
                    url.asString
                }
                PeerConnection.IceServer.builder(urls).apply {
                    setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
                    val first = urls.getOrNull(0)
                    if (first?.startsWith("turn") == true) {
                        val credential = item["credential"].asString
                        setUsername(item["username"].asString)
                        setPassword(credential)
                    }
                }.createIceServer()
            }),
            object : CommonPeerConnectionObserver(tag!!) {
                override fun onIceCandidate(iceCandidate: IceCandidate) {
                    super.onIceCandidate(iceCandidate)
                    // Sends
                    // {"event":"_ice_candidate","data":{"id":id,"candidate":{"candidate","sdpMLineIndex","sdpMid"}}}
                    // for each local candidate as it is gathered.
                    socket?.send(
                        JsonObject().apply {
                            addProperty("event", "_ice_candidate")
                            val data = JsonObject().apply {
                                addProperty("id", id)
                                val candidateSub = JsonObject().apply {
                                    addProperty("candidate", iceCandidate.sdp)
                                    addProperty("sdpMLineIndex", iceCandidate.sdpMLineIndex)
                                    addProperty("sdpMid", iceCandidate.sdpMid)
                                }
                                add("candidate", candidateSub)
                            }
                            add("data", data)
                        }.toString()
                    )
                }
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                    super.onIceConnectionChange(state)
                    // Only CONNECTED and FAILED are reported; DISCONNECTED, CLOSED and the rest
                    // are ignored here.
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED -> iceConnected(true)
                        PeerConnection.IceConnectionState.FAILED-> iceConnected(false)
                        else ->{}
                    }
                }
            }
        )
        // The stream must be added before createOffer so the offer describes the local audio and
        // video tracks.
        peerConnections[id]?.addStream(localStream)

        // One observer serves both createOffer and setLocalDescription: onCreateSuccess stores the
        // SDP and applies it, and the following onSetSuccess sends that stored SDP as the offer.
        peerConnections[id]?.createOffer(object : CommonSdpObserver(tag!!) {
            var localDescription: SessionDescription? = null
            override fun onCreateSuccess(sdp: SessionDescription) {
                LogUtils.dTag(tag, "id:$id sdp创建成功 ${sdp.type}")
                localDescription = sdp
                peerConnections[id]?.setLocalDescription(this, sdp)
            }
            override fun onSetSuccess() {
                // The null check stops an offer from being sent unless onCreateSuccess has already
                // stored a description.
                localDescription?.let {
                    LogUtils.dTag(tag, "id:$id 设置本地sdp完毕, 发送offer")
                    socket?.send(
                        JsonObject().apply {
                            addProperty("event", "_offer")
                            val data = JsonObject().apply {
                                addProperty("id", id)
                                val sdp = JsonObject().apply {
                                    addProperty("sdp", it.description)
                                    addProperty("type", "offer")
                                }
                                add("sdp", sdp)
                            }
                            add("data", data)
                        }.toString()
                    )
                }
            }
        }, MediaConstraints().also {
            it.mandatory.addAll(
                mutableListOf(
                    MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"),
                    MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
                )
            )
        })
    }

    /**
     * The flag passed to onCameraSwitchDone tells whether the new camera faces front and is used
     * directly as the mirror setting, so a front camera previews mirrored. The renderer update is
     * posted to the main dispatcher.
     */
    class SwitchLensHandler(private val engine: LcpsPushEngine) : CameraVideoCapturer.CameraSwitchHandler {
        override fun onCameraSwitchDone(mirror: Boolean) {
            CoroutineScope(Dispatchers.Main).launch {
                engine.localSurfaceView.setMirror(mirror)
            }
        }

        override fun onCameraSwitchError(s: String?) {
            engine.onError?.invoke("摄像头切换失败")
        }
    }
}
