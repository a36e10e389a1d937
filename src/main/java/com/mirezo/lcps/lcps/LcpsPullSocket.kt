/*
 * Runs the WebSocket signaling for pulling a stream, connecting to wss on port 443 of the host,
 * with the address passed through ServerAddress.rewrite and headers from TokenInterceptor. Once
 * open it sends StartPlay, then turns incoming JSON events into LcpsPullEvent calls and formats
 * the engine's outgoing candidates and answer. A status field moves through NONE, Connecting,
 * Open, Closing, Closed and ERROR and gates connect, close and the delayed retry that onError sets
 * up.
 */
package com.mirezo.lcps.lcps

import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.ServerAddress
import com.mirezo.library.net.TokenInterceptor
import com.mirezo.library.net.websocket.ConnectStatus
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class LcpsPullSocket(
    private val stream: String,
    private val url: String,
    private var eventHandler: LcpsPullEvent
) : WebSocketClient(URI.create(ServerAddress.rewrite("wss://$url:443")), TokenInterceptor.headers()) {

    val tag = LcpsPullSocket::class.simpleName

    /**
     * Holds the id from the latest OnStartPublish, "-1" before any; an OnStopPublish is passed on
     * only when its id equals this value.
     */
    private var publishId = "-1"
    private var status = ConnectStatus.NONE
    /**
     * Retries left for onError; each scheduled retry takes one and onOpen refills it, so at most
     * three retries run between successful opens.
     */
    private var retryCount = 3

    override fun onMessage(message: String) {
        LogUtils.dTag(tag, "onMessage: $message")
        // A malformed message, a missing field hit through !! or a value of the wrong JSON type
        // throws into the catch below and reaches the handler as onError; an unknown event is
        // ignored.
        try {
            val jsonObject = JsonParser.parseString(message).asJsonObject
            // data is optional here, but every branch except Ping reads it with !!.
            val data = jsonObject["data"]?.asJsonObject
            val event = jsonObject["event"]?.asString
            when (event) {
                "_offer" -> {
                    val offer = data!!["sdp"].asJsonObject
                    val type = offer["type"]
                    // Only an sdp of type offer is passed on; any other type is dropped without
                    // notice.
                    if(type.asString == "offer") {
                        eventHandler.onRemoteOffer(SessionDescription(SessionDescription.Type.OFFER, offer["sdp"].asString))
                    }
                }

                "OnStopPublish" -> {
                    val streamId = data!!["id"].asString
                    if (publishId == streamId) {
                        eventHandler.onPublishStopped()
                    }
                }

                "OnStartPublish" -> {
                    val streamId = data!!["id"].asString
                    publishId = streamId
                    eventHandler.onPublishStarted()
                }
                "Ping" -> {
                    // Answered directly on this socket; the handler never sees a Ping.
                    send("{\"event\":\"EchoPing\",\"data\":{}}")
                }
                "_ice_candidate" -> {
                    val candidate = data!!["candidate"].asJsonObject
                    val sdpMid = candidate["sdpMid"].asString
                    val sdpMLineIndex = candidate["sdpMLineIndex"].asInt
                    val iceCandidateString = candidate["candidate"].asString
                    // localIceCandidates writes the same three keys, so both directions share one
                    // format.
                    val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, iceCandidateString)
                    eventHandler.onIceCandidate(iceCandidate)
                }
                "OnError" -> {
                    val errorInfo = data!!["message"].asString
                    // A missing message key throws before this line and lands in the catch, which
                    // still reports an error, but with the exception's own message.
                    errorInfo?.let {eventHandler.onError(RuntimeException(it))}
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            eventHandler.onError(e)
        }
    }

    override fun onOpen(handshake: ServerHandshake?) {
        LogUtils.dTag(tag, "onOpen")
        // Status becomes Open and the retry budget is refilled before StartPlay is sent.
        status = ConnectStatus.Open
        retryCount = 3
        JsonObject().apply {
            addProperty("event", "StartPlay")
            add("data", JsonObject().apply {
                addProperty("variefy", "YOUR_VERIFY_KEY")
                // The stream name goes out with an mcu prefix: stream 42 is sent as mcu42.
                addProperty("stream", "mcu$stream")
                add("pcconfig", JsonObject().apply {
                    // The iceServers list names the same STUN server that the engine configures.
                    add("iceServers", JsonArray().apply {
                        add(JsonObject().apply {
                            add("urls", JsonArray().apply {
                                add("stun:$url:3478")
                            })
                        })
                    })
                })
            })
        }.toString().let { send(it) }
    }

    fun localIceCandidates(iceCandidate: IceCandidate) {
        JsonObject().apply {
            addProperty("event", "_ice_candidate")
            add("data", JsonObject().apply {
                add("candidate", JsonObject().apply {
                    addProperty("candidate", iceCandidate.sdp)
                    addProperty("sdpMLineIndex", iceCandidate.sdpMLineIndex)
                    addProperty("sdpMid", iceCandidate.sdpMid)
                })
            })
        }.toString().let {
            LogUtils.dTag(tag, it)
            send(it)
        }
    }

    fun localAnswer(answer: String?) {
        JsonObject().apply {
            addProperty("event", "_answer")
            add("data", JsonObject().apply {
                add("sdp", JsonObject().apply {
                    addProperty("type", "answer")
                    // A null answer is sent as an empty sdp string rather than left out.
                    addProperty("sdp", answer ?: "")
                })
            })
        }.toString().let {
            LogUtils.dTag(tag, it)
            send(it)
        }
    }

    /**
     * A second close while Closing or Closed does nothing, nor one in NONE, which reconnect() makes
     * before it closes the old connection. 1000 is the WebSocket normal-closure code.
     */
    override fun close() {
        if(status != ConnectStatus.Closed && status != ConnectStatus.Closing && status != ConnectStatus.NONE) {
            status = ConnectStatus.Closing
            LogUtils.dTag(tag, "WebRTCSocket正在关闭")
            super.close(1000, "客户端主动断开连接")
        }
    }

    /**
     * The first call connects and a call after Closed or ERROR uses reconnect(). In Open,
     * Connecting or Closing the call is only logged. reconnect() calls close() and then connect()
     * itself, so the status goes back to NONE first: that close does nothing and that connect
     * connects afresh.
     */
    override fun connect() {
        if (status == ConnectStatus.NONE) {
            status = ConnectStatus.Connecting
            super.connect()
        } else if (status == ConnectStatus.Closed || status == ConnectStatus.ERROR) {
            status = ConnectStatus.NONE
            reconnect()
        } else LogUtils.eTag(tag, "当前状态为$status")
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        // A close that follows an error keeps ERROR, so the retry that the error set up still runs.
        // Any other close, local or remote, ends in Closed, which cancels a pending retry.
        if (status != ConnectStatus.ERROR) status = ConnectStatus.Closed
        LogUtils.dTag(tag, "onClose")
    }

    override fun onError(ex: Exception) {
        status = ConnectStatus.ERROR
        LogUtils.eTag(tag, "onError: ${ex.message}")
        eventHandler.onError(ex)
        // socket here is the client's underlying socket; a retry is scheduled only while it is not
        // connected and retries remain, so three failures with no open in between use up
        // retryCount 3, 2 and 1, and a fourth failure schedules nothing.
        if (!socket.isConnected && retryCount > 0) {
            retryCount--
            //延迟3秒后重连，正在关闭、已关闭或正在连接时不重连
            CoroutineScope(Dispatchers.IO).launch {
                // Checked before and after the 3 s wait, so a close, or a connect started
                // elsewhere during the wait, cancels this retry.
                if (status == ConnectStatus.Closed || status == ConnectStatus.Closing || status == ConnectStatus.Connecting) return@launch
                delay(3000L)
                if (status == ConnectStatus.Closed || status == ConnectStatus.Closing || status == ConnectStatus.Connecting) return@launch
                // Status is still ERROR here, so this call takes connect()'s reconnect path.
                connect()
            }
        }
    }
}
