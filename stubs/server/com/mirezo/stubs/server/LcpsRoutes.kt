package com.mirezo.stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * The co-hosting (LCPS) side of the server stand-in: the app's `Work/checkLianmaiUrlValid` and
 * `Lcps/...`, the co-hosting console's verifyPassword, and the director's host (getPlayStatus,
 * setMcu, getConfig, and one signalling websocket for the controller, push and pull sockets). The
 * websocket has a port of its own, opened on first use: point the app's `mirezo.ws` at [ws]`.url`.
 * It relays signalling only: the mixer answers offers and makes its own with SDP text, no media.
 */
class LcpsRoutes(private val server: ApiServer) {

    class Room(val id: Int, var pwd: String, val channels: Int = 4, var isLive: Int = 1) {
        val host = "room$id.lcps.example"
        val topic = "lcps/room$id"
        val subKey = "sub$id"
        /** Inputs whose camera is being pushed. */
        val published: MutableSet<Int> = Collections.synchronizedSet(sortedSetOf())
        /** The last input, the director's own, which never gets a tile. */
        var podium = true
        /** Inputs the director shows in program and in preview. */
        val program = HashSet<Int>()
        val preview = HashSet<Int>()
        /** The last layout posted to setMcu. */
        var mcu: JsonObject? = null
        fun playStatus() = (0..channels).map { if (it == channels) podium else it in published }
    }

    val rooms = ConcurrentHashMap<Int, Room>()
    /** Phones of the users on a co-hosting session, with the `time` of their last keep-alive. */
    val living: MutableMap<String, Int> = ConcurrentHashMap()
    /** The room last verified: the websocket has no host name of its own to tell rooms apart. */
    @Volatile var current: Room? = null

    val ws by lazy { Signalling().apply { isReuseAddr = true; start(); startup.await() } }

    fun register() {
        last?.close()
        last = this
        rooms[1001] = Room(1001, "1234")
        server.route("Work/checkLianmaiUrlValid") { req ->
            server.userOf(req)
            val query = runCatching { URI(req.require("url")).rawQuery }.getOrNull().orEmpty()
                .split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val room = query["id"]?.toIntOrNull()?.let { rooms[it] }
            val stream = query["stream"]?.toIntOrNull()
            mapOf("isValid" to if (room != null && stream != null && stream in 0 until room.channels) 1 else 0)
        }
        server.route("/console/lcpsApp/verifyPassword") { req ->
            val body = JsonParser.parseString(req.text).asJsonObject
            val room = body["id"]?.asString?.toIntOrNull()?.let { rooms[it] }
            when {
                room == null -> aodian(102, "连麦不存在")
                room.pwd != body["pwd"]?.asString -> aodian(101, "验证失败")
                body["channel"]?.asInt !in 0 until room.channels -> aodian(103, "画面不存在")
                else -> {
                    current = room
                    ApiServer.Raw(server.gson.toJson(mapOf("Flag" to 100, "FlagString" to "验证成功", "data" to room.host,
                        "topic" to room.topic, "sub_key" to room.subKey)))
                }
            }
        }
        server.route("Lcps/getToolInfo") { req ->
            server.userOf(req)
            val room = rooms[req.require("id").toInt()] ?: throw ApiServer.ApiError(1, "连麦不存在")
            mapOf("Info" to mapOf("id" to room.id, "title" to "连麦${room.id}", "channels" to room.channels,
                "isLive" to room.isLive, "status" to 1, "pwdStatus" to 1, "domain" to room.host))
        }
        server.route("Lcps/startLiving") { req ->
            living[server.userOf(req).phone] = (System.currentTimeMillis() / 1000).toInt()
            mapOf("living" to 1)
        }
        server.route("Lcps/keepLiving") { req ->
            val phone = server.userOf(req).phone
            if (phone !in living) throw ApiServer.ApiError(1, "连麦已结束")
            living[phone] = req.require("time").toInt()
            mapOf("living" to 1)
        }
        server.route("Lcps/stopLiving") { req ->
            living.remove(server.userOf(req).phone)
            mapOf("living" to 0)
        }
        server.route("/getPlayStatus") { req ->
            val room = roomOf(req) ?: return@route ApiServer.Raw("", 404)
            ApiServer.Raw(server.gson.toJson(mapOf("playStatus" to room.playStatus())))
        }
        server.route("/setMcu") { req ->
            val room = roomOf(req) ?: return@route ApiServer.Raw("", 404)
            room.mcu = JsonParser.parseString(req.text).asJsonObject
            ApiServer.Raw("{\"result\":\"ok\"}")
        }
        server.route("/getConfig") { req ->
            val room = roomOf(req) ?: return@route ApiServer.Raw("", 404)
            fun layout(shown: Set<Int>) = (0..room.channels).map {
                if (it in shown) mapOf("x" to 0, "y" to 0, "w" to 640, "h" to 360, "v" to 100)
                else mapOf("x" to 640, "y" to 360, "w" to 0, "h" to 0, "v" to 0)
            }
            ApiServer.Raw(server.gson.toJson(mapOf("config" to mapOf("sceneWidth" to 640, "sceneHeight" to 360,
                "streamParaArray" to layout(room.program), "streamParaArrayPVW" to layout(room.preview)))))
        }
    }

    private fun roomOf(req: ApiServer.Request) = rooms.values.find { it.host == req.host }

    private fun aodian(flag: Int, message: String) =
        ApiServer.Raw(server.gson.toJson(mapOf("Flag" to flag, "FlagString" to message)))

    /** The director puts [stream] in or out of program and preview; the tally goes out over MQTT. */
    fun light(room: Room, stream: Int, program: Boolean, preview: Boolean, broker: String = "tcp://127.0.0.1:1883") {
        if (program) room.program.add(stream) else room.program.remove(stream)
        if (preview) room.preview.add(stream) else room.preview.remove(stream)
        val on = { b: Boolean -> if (b) "ON" else "OFF" }
        val message = server.gson.toJson(mapOf("Cmd" to "LCPS_LIGHT_STATUS", "Data" to mapOf(
            "PgmVideoStatus" to on(program), "PgmAudioStatus" to on(program),
            "PvwVideoStatus" to on(preview), "PvwAudioStatus" to on(preview))))
        MqttClient(broker, "lcps-director-${room.id}", MemoryPersistence()).apply {
            connect(MqttConnectOptions().apply { isCleanSession = true })
            publish(room.topic, message.toByteArray(), 1, false)
            disconnect()
            close()
        }
    }

    fun close() {
        if (wsStarted) ws.stop(500)
    }

    private var wsStarted = false

    /** The director's signalling socket; [log] keeps "role event" for every message received. */
    inner class Signalling : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        val startup = java.util.concurrent.CountDownLatch(1)
        val url get() = "http://127.0.0.1:$port"
        val log: MutableList<String> = Collections.synchronizedList(ArrayList())
        /** "controller <index>", "push <stream>" or "pull <stream>" for each open socket. */
        val roles = ConcurrentHashMap<WebSocket, String>()
        /** The token each socket's handshake carried. */
        val tokens = ConcurrentHashMap<WebSocket, String>()

        override fun onStart() {
            println("co-hosting websocket stand-in at $url (the app's mirezo.ws)")
            wsStarted = true
            startup.countDown()
        }

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            tokens[conn] = handshake.getFieldValue("token")
        }

        override fun onMessage(conn: WebSocket, message: String) {
            val json = JsonParser.parseString(message).asJsonObject
            val event = json["event"]?.asString.orEmpty()
            val data = json["data"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            log.add("${roles[conn]?.substringBefore(' ') ?: "new"} $event")
            val room = current ?: return conn.close(1008, "no room")
            when (event) {
                "StartSubscribeMessage" -> roles[conn] = "controller"
                "connect_status" -> {
                    val index = data["index"].asString
                    roles[conn] = "controller $index"
                    // Another socket on the same input hears that this one took it over.
                    controllers().filter { it != conn }.forEach { it.send(message) }
                }
                "StartPublish" -> {
                    val stream = data["stream"].asString.toInt()
                    roles[conn] = "push $stream"
                    room.published.add(stream)
                    playStatusChanged()
                    send(conn, "OnStartPlay", JsonObject().apply {
                        addProperty("id", "mixer$stream")
                        add("pcconfig", JsonParser.parseString(
                            "{\"iceServers\":[{\"urls\":[\"stun:${room.host}:3478\"]}]}"))
                    })
                    send(conn, "Ping", JsonObject())
                }
                "_offer" -> {
                    val id = data["id"].asString
                    send(conn, "_answer", JsonObject().apply {
                        addProperty("id", id)
                        add("sdp", sdp("answer", "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=recvonly\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=recvonly\r\n"))
                    })
                    send(conn, "_ice_candidate", candidate().apply { addProperty("id", id) })
                }
                "StartPlay" -> {
                    val stream = data["stream"].asString
                    val input = stream.removePrefix("mcu").toIntOrNull()
                    if (!stream.startsWith("mcu") || input == null || input !in 0 until room.channels) {
                        send(conn, "OnError", JsonObject().apply { addProperty("message", "没有这路混流") })
                        return
                    }
                    roles[conn] = "pull $input"
                    send(conn, "OnStartPublish", JsonObject().apply { addProperty("id", stream) })
                    send(conn, "_offer", JsonObject().apply {
                        add("sdp", sdp("offer", "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendonly\r\na=msid:$stream audio0\r\n" +
                            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=sendonly\r\na=msid:$stream video0\r\n"))
                    })
                    send(conn, "_ice_candidate", candidate())
                    send(conn, "Ping", JsonObject())
                }
            }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            tokens.remove(conn)
            val role = roles.remove(conn) ?: return
            if (role.startsWith("push ")) {
                current?.published?.remove(role.substringAfter(' ').toInt())
                playStatusChanged()
            }
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            ex.printStackTrace()
        }

        private fun controllers() = roles.filterValues { it.startsWith("controller") }.keys.filter { it.isOpen }

        private fun playStatusChanged() =
            controllers().forEach { it.send("{\"msg\":\"onPlayStatusChange\",\"level\":\"info\"}") }

        private fun send(conn: WebSocket, event: String, data: JsonObject) {
            if (conn.isOpen) conn.send(JsonObject().apply { addProperty("event", event); add("data", data) }.toString())
        }

        private fun sdp(type: String, media: String) = JsonObject().apply {
            addProperty("type", type)
            addProperty("sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=mixer\r\nt=0 0\r\n$media")
        }

        private fun candidate() = JsonObject().apply {
            add("candidate", JsonObject().apply {
                addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 3478 typ host")
                addProperty("sdpMLineIndex", 0)
                addProperty("sdpMid", "audio")
            })
        }

        /** The director closes input [index]'s console ("center_close"). */
        fun centerClose(index: Int) = controllers().forEach {
            it.send("{\"event\":\"center_close\",\"data\":{\"index\":\"$index\",\"info\":\"disconnect\"}}")
        }

        /** The director takes input [index] off: its controller socket is closed from this side. */
        fun forceOffline(index: Int) = roles.filterValues { it == "controller $index" }.keys.forEach { it.close(1000, "offline") }
    }

    companion object {
        /** The routes of the server started last (its websocket is stopped when another starts). */
        @Volatile var last: LcpsRoutes? = null
    }
}
