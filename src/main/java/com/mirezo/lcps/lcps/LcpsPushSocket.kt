/*
 * Runs the publishing side of a WebRTC signalling channel over a secure WebSocket to port 443 of
 * the given host. Once the socket opens it sends a StartPublish message for the stream. Incoming
 * JSON events are routed by their "event" field to LcpsPushEvent callbacks, each keyed by the "id"
 * in the data object: create a peer connection, apply an answer or an ICE candidate, or close a
 * peer. The state field tracks the connection lifecycle and is read by connect(), close() and the
 * retry in onError(), so the order in which it changes matters. After errors the socket retries up
 * to three times, and each successful open restores that budget.
 */
package com.mirezo.lcps.lcps

import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.ServerAddress
import com.mirezo.library.net.TokenInterceptor
import com.mirezo.library.net.websocket.ConnectStatus
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import java.net.URI

/**
 * The URI passes through ServerAddress.rewrite, and TokenInterceptor.headers() is read once, when
 * the instance is built.
 */
class LcpsPushSocket(private val stream: String, url: String, private var pushEvent: LcpsPushEvent): WebSocketClient(URI.create(ServerAddress.rewrite("wss://${url}:443")), TokenInterceptor.headers()) {

    private val tag = LcpsPushSocket::class.simpleName

    /**
     * Public and writable; it only changes the behaviour of connect(), close() and the retry check
     * in onError().
     */
    var state = ConnectStatus.NONE

    private var retryCount = 3

    /**
     * Events not listed below are ignored.
     */
    override fun onMessage(message: String) {
        LogUtils.dTag(tag, "onMessage: $message")
        try {
            // Bad JSON, a missing data object (the !! below) or a missing key all throw; the catch
            // below reports the error through pushEvent.onError and the socket stays open.
            val jsonObject = JsonParser.parseString(message).asJsonObject
            val data = jsonObject.get("data")?.asJsonObject
            val event = jsonObject.get("event")?.asString
            when(event) {
                "_answer" -> {
                    val id = data!!.get("id").asString
                    val sdp = data.get("sdp").asJsonObject
                    val type = sdp.get("type").asString
                    // SDP types other than "answer" are dropped silently.
                    when(type) {
                        "answer" -> {
                            val sdpString = sdp.get("sdp").asString
                            pushEvent.setRemoteSdp(
                                id,
                                SessionDescription(SessionDescription.Type.ANSWER, sdpString)
                            )
                        }
                    }
                }
                "_ice_candidate" -> {
                    val id = data!!.get("id").asString
                    val candidate = data.get("candidate").asJsonObject
                    val sdpMid = candidate.get("sdpMid").asString
                    val sdpMLineIndex = candidate.get("sdpMLineIndex").asInt
                    val sdp = candidate.get("candidate").asString
                    pushEvent.addRemoteIceCandidate(id, IceCandidate(sdpMid, sdpMLineIndex, sdp))
                }
                "OnStartPlay" -> {
                    val id = data!!.get("id").asString
                    val pcconfig = data.get("pcconfig").asJsonObject
                    val iceServers = pcconfig.get("iceServers").asJsonArray
                    // The iceServers JSON array is passed on unparsed.
                    pushEvent.createPeerConnection(id, iceServers)
                }
                "OnStopPlay" -> {
                    val id = data!!.get("id").asString
                    pushEvent.closePeer(id)
                }
                "Ping" -> {
                    // Each Ping gets an EchoPing with an empty data object.
                    send("{\"event\":\"EchoPing\",\"data\":{}}")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            pushEvent.onError(e)
        }
    }

    override fun onOpen(handshake: ServerHandshake?) {
        LogUtils.dTag(tag, "onOpen")
        state = ConnectStatus.Open
        // A successful open restores the full budget of three retries for later errors.
        retryCount = 3
        // StartPublish goes out immediately, carrying the fixed "variefy" value and the stream
        // name given to the constructor.
        send(JsonObject().apply {
            addProperty("event", "StartPublish")
            add("data", JsonObject().apply {
                addProperty("variefy", "VERIFY_KEY_PLACEHOLDER")
                addProperty("stream", stream)
            })
        }.toString())
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        // A close that follows an error keeps ERROR, so the retry that the error set up still runs.
        if (state != ConnectStatus.ERROR) state = ConnectStatus.Closed
        LogUtils.dTag(tag, "onClose")
    }

    override fun onError(ex: Exception) {
        state = ConnectStatus.ERROR
        LogUtils.eTag(tag, "onError: ${ex.message}")
        pushEvent.onError(ex)
        // For example, three failed attempts in a row take the count from 3 to 2 to 1 to 0, and a
        // fourth error schedules no retry until onOpen resets the count.
        if (!socket.isConnected && retryCount > 0) {
            retryCount--
            // Reconnect after 3 s unless the socket is already closing, closed or reconnecting
            CoroutineScope(Dispatchers.IO).launch {
                if (state == ConnectStatus.Closed || state == ConnectStatus.Closing || state == ConnectStatus.Connecting) {
                    return@launch
                }
                delay(3000)
                // Checked again after the delay, because close() or another connect() may have
                // changed the state during the wait. With state still ERROR, connect() takes its
                // reconnect() branch.
                if (state != ConnectStatus.Closed && state != ConnectStatus.Closing && state != ConnectStatus.Connecting) {
                    connect()
                }
            }
        }
    }

    override fun send(msg: String?) {
        // Every outgoing message is logged, including StartPublish and EchoPing.
        LogUtils.dTag(tag, msg)
        super.send(msg)
    }

    override fun close() {
       // Setting Closing before the real close makes a pending retry in onError skip its
       // connect().
       if (state != ConnectStatus.Closed && state != ConnectStatus.Closing && state != ConnectStatus.NONE) {
           state = ConnectStatus.Closing
           LogUtils.dTag(tag, "WebRTCSocket正在关闭")
           // Close code 1000 is a normal closure. A second call, or one made after Closed or in
           // NONE (as reconnect() does, see connect()), does nothing.
           super.close(1000, "客户端主动断开连接")
       }
    }

    /**
     * WebSocketClient allows connect() once per instance, so a socket that is Closed or in ERROR
     * is reused through reconnect(). Open, Connecting and Closing states are only logged.
     * reconnect() calls close() and then connect() itself, so the state goes back to NONE first:
     * that close does nothing and that connect connects afresh.
     */
    override fun connect() {
        // Marking Connecting before the real connect makes a second call or a retry only log the
        // state.
        if (state == ConnectStatus.NONE) {
            state = ConnectStatus.Connecting
            super.connect()
        } else {
            when(state) {
                ConnectStatus.Closed,
                ConnectStatus.ERROR -> {
                    state = ConnectStatus.NONE
                    reconnect()
                }
                else -> {
                    LogUtils.eTag(tag, "当前状态为${state}")
                }
            }
        }
    }
}
