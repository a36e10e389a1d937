package com.mirezo.stubs.server

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.WeakHashMap

/**
 * The server stand-in's teletext (picture-and-text live) routes, `PicText/...`: each user's rooms
 * and each room's reports with their audit state. Every change to a room's reports is published as
 * `{cmd, status}` on the MQTT topic `pic_text_<room id>` of the broker at [broker], when one runs.
 */
class TeletextRoutes(private val server: ApiServer) {

    class Room(val id: Int, val uin: Int, var title: String, var coverImg: String, val createTime: String) {
        var frozen = false
    }

    class Report(val id: Int, val channelId: Int, val publisherId: Int, val createTime: String) {
        var content = ""
        var imgList: List<Map<String, String>> = emptyList()
        var video = ""
        var videoCoverImg = ""
        var videoPlayUrl = ""
        var status = 1
        var type = 1
        var source = 1
        var position = ""
    }

    val rooms: MutableList<Room> = java.util.Collections.synchronizedList(ArrayList())
    val reports: MutableList<Report> = java.util.Collections.synchronizedList(ArrayList())

    /** Report ids only grow, so a deleted report's id is never given again. */
    private val reportIds = java.util.concurrent.atomic.AtomicInteger()

    /** The topics and payloads published, oldest first. */
    val published: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(ArrayList())
    var broker = "tcp://127.0.0.1:1883"
    private var mqtt: MqttClient? = null

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    fun addRoom(uin: Int, title: String, coverImg: String = "https://files.service.example/upload/cover.jpg") =
        Room(rooms.size + 1, uin, title, coverImg, now()).also { rooms.add(it) }

    /** A report sent to [room] by someone else, waiting for the room's audit (status 3). */
    fun addReport(room: Room, content: String, status: Int = 3, publisherId: Int = 0) =
        Report(reportIds.incrementAndGet(), room.id, publisherId, now()).also {
            it.content = content
            it.status = status
            it.source = 2
            reports.add(it)
        }

    /** The request's report (`id`) in [room]. */
    private fun reportOf(request: ApiServer.Request, room: Room): Report {
        val id = request.require("id").toInt()
        return reports.firstOrNull { it.id == id && it.channelId == room.id }
            ?: throw ApiServer.ApiError(1, "图文不存在")
    }

    private fun roomOf(request: ApiServer.Request): Room {
        val user = server.userOf(request)
        val id = request.require("channelId").toInt()
        return rooms.firstOrNull { it.id == id && it.uin == user.id && !it.frozen }
            ?: throw ApiServer.ApiError(1, "直播间不存在")
    }

    private fun checkTitle(title: String) {
        if (title.length > 60) throw ApiServer.ApiError(1, "标题不能超过60个字")
    }

    /** Fills [report] from a publish request: text, and images or a video. */
    private fun fill(report: Report, request: ApiServer.Request) {
        val text = request.param("text").orEmpty()
        val img = request.param("img").orEmpty()
        val video = request.param("video").orEmpty()
        if (text.isBlank() && img.isBlank() && video.isBlank()) throw ApiServer.ApiError(1, "发布内容不能为空")
        if (text.length > 1000) throw ApiServer.ApiError(1, "内容不能超过1000个字")
        val images = img.split(',').filter { it.isNotBlank() }
        if (images.size > 9) throw ApiServer.ApiError(1, "图片不能超过9张")
        report.content = text
        report.type = request.param("type")?.toIntOrNull() ?: 1
        report.imgList = images.map { mapOf("origin" to it, "resize" to it) }
        report.video = video
        report.videoPlayUrl = video
        report.videoCoverImg = request.param("coverImg").orEmpty()
        report.status = 1
    }

    private fun notify(channelId: Int, cmd: String, status: Int) {
        val payload = server.gson.toJson(mapOf("cmd" to cmd, "status" to status))
        published.add("pic_text_$channelId" to payload)
        try {
            val client = mqtt?.takeIf { it.isConnected }
                ?: MqttClient(broker, "server_${UUID.randomUUID()}", MemoryPersistence()).also {
                    it.connect(MqttConnectOptions().apply { connectionTimeout = 2 })
                    mqtt = it
                }
            client.publish("pic_text_$channelId", MqttMessage(payload.toByteArray()).apply { qos = 1 })
        } catch (e: Exception) {
            // No broker running: the change is only kept in [published].
        }
    }

    fun register() {
        byServer[server] = this
        server.route("PicText/getTwList") { request ->
            val user = server.userOf(request)
            val page = request.param("page")?.toIntOrNull() ?: 1
            val num = request.param("num")?.toIntOrNull() ?: 10
            rooms.filter { it.uin == user.id && !it.frozen }.reversed().drop((page - 1) * num).take(num).map {
                mapOf("id" to it.id, "title" to it.title, "coverImg" to it.coverImg, "createTime" to it.createTime, "toLiving" to 0)
            }
        }
        server.route("PicText/createLive") { request ->
            val user = server.userOf(request)
            val title = request.require("title")
            checkTitle(title)
            addRoom(user.id, title, request.require("coverImg"))
            "创建成功"
        }
        server.route("PicText/updateLive") { request ->
            val room = roomOf(request)
            room.title = request.require("title").also { checkTitle(it) }
            room.coverImg = request.require("coverImg")
            "修改成功"
        }
        server.route("PicText/deleteLive") { request ->
            roomOf(request).frozen = true
            "冻结成功"
        }
        server.route("PicText/getReportList") { request ->
            val room = roomOf(request)
            val page = request.param("page")?.toIntOrNull() ?: 1
            val num = request.param("num")?.toIntOrNull() ?: 10
            val list = reports.filter { it.channelId == room.id }.reversed()
            mapOf("list" to list.drop((page - 1) * num).take(num), "count" to list.size)
        }
        server.route("PicText/publishTw") { request ->
            val room = roomOf(request)
            val report = Report(reportIds.incrementAndGet(), room.id, room.uin, now())
            fill(report, request)
            reports.add(report)
            notify(room.id, "publish", report.status)
            "发布成功"
        }
        server.route("PicText/rePublishTw") { request ->
            val room = roomOf(request)
            val report = reportOf(request, room)
            fill(report, request)
            notify(room.id, "republish", report.status)
            "发布成功"
        }
        server.route("PicText/auditReport") { request ->
            val room = roomOf(request)
            val report = reportOf(request, room)
            when (val status = request.require("status").toInt()) {
                1, 2 -> report.status = status
                4 -> reports.remove(report)
                else -> throw ApiServer.ApiError(1, "审核状态错误")
            }
            notify(room.id, "audit", report.status)
            "操作成功"
        }
    }

    companion object {
        private val byServer = WeakHashMap<ApiServer, TeletextRoutes>()

        /** The teletext routes of [server], for tests. */
        fun of(server: ApiServer): TeletextRoutes = byServer[server]!!
    }
}
