// Stand-in for the WebRTC Android SDK (org.webrtc), which is served only with Android native
// libraries. Peer connections here exchange offers, answers and ICE candidates as the real ones do
// (Plan B streams), report signalling, gathering and connection states, and carry no media.
package org.webrtc

import java.util.concurrent.ExecutorService

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(msg: String?)
    fun onSetFailure(msg: String?)
}

class DataChannel
class RtpReceiver

class PeerConnection internal constructor(private val signaling: ExecutorService, private val observer: Observer) {

    enum class TlsCertPolicy { TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            /**
             * Ignored, while WebRTC keeps the policy in the built IceServer.
             */
            fun setTlsCertPolicy(policy: TlsCertPolicy) = this
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?)
    }

    private val localStreams = ArrayList<MediaStream>()
    private var remoteStream: MediaStream? = null
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteCandidates = 0
    private var iceState = IceConnectionState.NEW
    private var closed = false

    private fun post(block: () -> Unit) {
        if (!signaling.isShutdown) signaling.execute { if (!closed) block() }
    }

    /**
     * Neither this nor removeStream calls onRenegotiationNeeded, which WebRTC fires after a stream
     * is added or removed.
     */
    fun addStream(stream: MediaStream): Boolean = localStreams.add(stream)

    fun removeStream(stream: MediaStream) {
        localStreams.remove(stream)
    }

    /** One m= line per local track, then receive-only lines for what the constraints ask to receive. */
    private fun sdp(type: SessionDescription.Type, constraints: MediaConstraints): String {
        val lines = StringBuilder("v=0\r\no=- ${System.identityHashCode(this)} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        val offered = remote?.description.orEmpty()
        for (kind in listOf("audio", "video")) {
            val tracks = localStreams.flatMap { s ->
                (if (kind == "audio") s.audioTracks else s.videoTracks).map { "${s.label} ${it.id()}" }
            }
            val receive = constraints.mandatory.any {
                it.key.equals("OfferToReceive$kind", true) && it.value == "true"
            } || offered.contains("m=$kind")
            if (tracks.isEmpty() && !receive) continue
            lines.append("m=$kind 9 UDP/TLS/RTP/SAVPF ${if (kind == "audio") 111 else 96}\r\n")
            lines.append(if (tracks.isEmpty()) "a=recvonly\r\n" else if (receive) "a=sendrecv\r\n" else "a=sendonly\r\n")
            tracks.forEach { lines.append("a=msid:$it\r\n") }
        }
        return lines.toString()
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(SessionDescription.Type.OFFER, constraints)))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (remote?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(SessionDescription.Type.ANSWER, constraints)))
    }

    /**
     * Accepts any type in any state, where WebRTC rejects, for example, a local answer while the
     * state is stable.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        local = sdp
        this.observer.onSignalingChange(if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        observer.onSetSuccess()
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        this.observer.onIceCandidate(IceCandidate(if (sdp.description.contains("m=audio")) "audio" else "video", 0,
            "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        if (!sdp.description.startsWith("v=0")) {
            observer.onSetFailure("SessionDescription is NULL or malformed")
            return@post
        }
        remote = sdp
        this.observer.onSignalingChange(if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
        observer.onSetSuccess()
        // Plan B: a remote description that sends tracks adds one remote stream.
        val ids = Regex("a=msid:(\\S+) (\\S+)").findAll(sdp.description).toList()
        // Only the first remote description with tracks makes a stream; later ones neither add nor
        // remove streams, so onRemoveStream is never called.
        if (remoteStream == null && ids.isNotEmpty()) {
            val stream = MediaStream(ids.first().groupValues[1])
            ids.forEach { m ->
                val id = m.groupValues[2]
                val section = sdp.description.substring(0, m.range.first).substringAfterLast("m=")
                if (section.startsWith("video")) stream.addTrack(VideoTrack(id)) else stream.addTrack(AudioTrack(id))
            }
            remoteStream = stream
            this.observer.onAddStream(stream)
        }
        connectIfReady()
    }

    /**
     * Returns true and counts the candidate even before a remote description is set, where WebRTC
     * returns false.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        post {
            remoteCandidates++
            connectIfReady()
        }
        return true
    }

    private fun connectIfReady() {
        // Any one remote candidate is enough here, with no check that it pairs with a local one.
        if (local != null && remote != null && remoteCandidates > 0 && iceState == IceConnectionState.NEW) {
            iceState = IceConnectionState.CHECKING
            observer.onIceConnectionChange(IceConnectionState.CHECKING)
            iceState = IceConnectionState.CONNECTED
            observer.onIceConnectionReceivingChange(true)
            observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        }
    }

    /**
     * Runs its callbacks later on the signaling executor, where WebRTC closes synchronously; a
     * dispose before then drops them.
     */
    fun close() {
        if (closed) return
        post {
            if (iceState != IceConnectionState.NEW) observer.onIceConnectionChange(IceConnectionState.CLOSED)
            observer.onSignalingChange(SignalingState.CLOSED)
            closed = true
        }
    }

    /**
     * Only sets the flag, while WebRTC's dispose also closes the connection and disposes the local
     * streams.
     */
    fun dispose() {
        closed = true
    }
}
