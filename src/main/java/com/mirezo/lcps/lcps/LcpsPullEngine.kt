/*
 * Receives a remote WebRTC stream as the answering side. The init block builds a PeerConnection
 * with a single STUN server on port 3478 of the given host, then opens an LcpsPullSocket that
 * calls back into this class through LcpsPullEvent. A remote offer is set and answered, and the
 * answer goes back over the socket, while ICE candidates pass both ways between the socket and the
 * peer connection. When the stream arrives, its first video track feeds the current sink and its
 * first audio track is enabled; ICE CONNECTED and FAILED are reported through iceConnected.
 */
package com.mirezo.lcps.lcps

import com.blankj.utilcode.util.LogUtils
import com.mirezo.lcps.webrtc.CommonPeerConnectionObserver
import com.mirezo.lcps.webrtc.CommonSdpObserver
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class LcpsPullEngine(
    val factory: PeerConnectionFactory,
    url: String,
    stream:String,
    onPeerCreated: () -> Unit,
    val iceConnected: (Boolean) -> Unit,
    val onError : ((String) -> Unit)?
) : LcpsPullEvent {
    private val tag = LcpsPullEngine::class.simpleName

    var peerConnection:PeerConnection? = null
    var socket: LcpsPullSocket? = null
    var remoteStream: MediaStream? = null
    var remoteVideoTrack: VideoTrack? = null
    var remoteAudioTrack: AudioTrack? = null
    /**
     * Kept so that a sink set before the stream arrives can be attached in onAddStream, and so
     * that setVideoSink can detach it later.
     */
    private var videoSink: VideoSink? = null

    init {
        //iceServer
        val iceServer = ArrayList(listOf(
            PeerConnection.IceServer.builder(arrayListOf("stun:$url:3478")).createIceServer()
        ))

        //创建peerConnection
        val configuration = PeerConnection.RTCConfiguration(iceServer)
        // peerConnection is nullable and every later use goes through ?., so without a connection,
        // offers and candidates are dropped without error.
        peerConnection = factory.createPeerConnection(
            configuration, object :CommonPeerConnectionObserver(tag!!) {
                override fun onAddStream(p0: MediaStream?) {
                    LogUtils.dTag(tag, "onAddStream")
                    LogUtils.dTag(tag, "onAddStream $p0")
                    remoteStream = p0
                    // Only the first video track and the first audio track are used; a null stream
                    // leaves both tracks null.
                    remoteVideoTrack = p0?.videoTracks?.firstOrNull()
                    remoteAudioTrack = remoteStream?.audioTracks?.firstOrNull()
                    videoSink?.let {
                        remoteVideoTrack?.addSink(it)
                    }
                    remoteAudioTrack?.setEnabled(true)
                    remoteAudioTrack?.setVolume(10.0)

                }

                override fun onIceCandidate(iceCandidate: IceCandidate) {
                    super.onIceCandidate(iceCandidate)
                    // Each locally gathered candidate is relayed to the signaling server;
                    // gathering follows setLocalDescription, which happens only after an offer has
                    // come in over the socket, so socket is set by then.
                    socket?.localIceCandidates(iceCandidate)
                }

                override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) {
                    super.onIceConnectionChange(p0)
                    // Only CONNECTED and FAILED are reported; DISCONNECTED, CLOSED and every other
                    // state call nothing.
                    when(p0) {
                        PeerConnection.IceConnectionState.CONNECTED -> {
                            iceConnected(true)
                        }
                        PeerConnection.IceConnectionState.FAILED -> {
                            iceConnected(false)
                        }
                        else -> {}
                    }
                }
            }
        )

        //连接信令服务器
        socket = LcpsPullSocket(stream, url, this).also {
            // The peer connection is created before this point, so an offer arriving on the new
            // socket already finds it; onPeerCreated runs once connect() has been called, not once
            // the socket opens.
            it.connect()
        }

        onPeerCreated()
    }



    /**
     * Detaches the old sink from the current track before keeping the new one, and null only
     * detaches; if no track has arrived yet the sink is only stored, and onAddStream attaches it.
     */
    fun setVideoSink(sink: VideoSink?) {
        videoSink?.let {
            remoteVideoTrack?.removeSink(it)
        }
        videoSink = sink
        sink?.let { remoteVideoTrack?.addSink(it) }
    }

    override fun onError(t: Throwable) {
        // A Throwable without a message is not passed on.
        t.message?.let { onError?.invoke(it) }
    }

    /**
     * One observer drives three steps: the first onSetSuccess, after the remote offer, finds
     * localSdp null and creates an answer; onCreateSuccess stores that answer and sets it as local
     * description with the same observer; the second onSetSuccess finds localSdp set and sends it.
     */
    override fun onRemoteOffer(sdp: SessionDescription) {
        peerConnection?.setRemoteDescription(
            object: CommonSdpObserver(tag!!) {

                private var localSdp: SessionDescription? = null

                override fun onCreateSuccess(p0: SessionDescription) {
                    LogUtils.dTag(tag, "sdp创建成功 ${p0.type}")
                    // Must be stored before setLocalDescription so that the onSetSuccess that
                    // follows takes the sending branch.
                    localSdp = p0
                    //设置创建的sdp
                    peerConnection?.setLocalDescription(this, p0)
                }

                override fun onSetSuccess() {
                    //当创建的sdp为空时，就进行答复
                    if(localSdp == null) {
                        LogUtils.dTag(tag, "接收端设置本地sdp完毕, 创建answer")
                        val answerOption = MediaConstraints().apply {
                            mandatory.addAll(arrayListOf(
                                MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"),
                                MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
                            ))
                        }

                        peerConnection?.createAnswer(this, answerOption)
                    } else {
                        LogUtils.dTag(tag, "接收端设置远程sdp完毕, 发送answer")
                        socket?.localAnswer(localSdp?.description)
                        // Clearing it returns the observer to its first state.
                        localSdp = null
                    }
                }
            }, sdp
        )

    }

    /**
     * Publish start and stop events are accepted and ignored here.
     */
    override fun onPublishStopped() {}
    override fun onPublishStarted() {}

    override fun onIceCandidate(iceCandidate: IceCandidate) {
        // Candidates from the remote side arrive through the socket and are added here.
        peerConnection?.addIceCandidate(iceCandidate)
    }
}
