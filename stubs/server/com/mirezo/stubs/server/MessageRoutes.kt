package com.mirezo.stubs.server

import java.util.WeakHashMap

/**
 * The server stand-in's messages (`Message/...`: notices, manuscript news, announcements and task
 * messages, with their read state) and the positions and online states the app reports
 * (`Work/updateUserPosition`, `Work/setOnlineStatus`).
 */
class MessageRoutes(private val server: ApiServer) {

    class Message(
        val id: Int,
        val type: String,
        val title: String,
        val content: String,
        val sourceId: Int,
        val createTime: Int = (System.currentTimeMillis() / 1000).toInt(),
        var isRead: Int = 0,
    ) {
        val detail get() = mapOf(
            "id" to id, "title" to title, "content" to content, "createTime" to createTime,
            "updateTime" to 0, "isRead" to isRead, "sourceId" to sourceId,
        )
    }

    val messages: MutableList<Message> = java.util.Collections.synchronizedList(ArrayList())

    /** Each user's reported positions (positionData JSON), oldest first. */
    val positions = HashMap<Int, MutableList<String>>()

    /** Each user's last reported status, "online" or "offline". */
    val onlineStatus = HashMap<Int, String>()

    /** Stores a message of [type] (notice, news, sys or job), as the platform does when it sends one. */
    fun add(type: String, title: String, content: String = "<p>$title</p>", sourceId: Int = 0): Message =
        Message(messages.size + 1, type, title, content, sourceId).also { messages.add(it) }

    private fun find(id: String): Message =
        messages.firstOrNull { it.id.toString() == id } ?: throw ApiServer.ApiError(1, "消息不存在")

    fun register() {
        byServer[server] = this
        server.route("Message/getList") { request ->
            server.userOf(request)
            val type = request.require("type")
            val page = request.require("page").toInt()
            val num = request.require("num").toInt()
            val ofType = messages.filter { it.type == type }.sortedByDescending { it.id }
            mapOf(
                "list" to ofType.drop((page - 1) * num).take(num).map { it.detail },
                "notReadNum" to ofType.count { it.isRead == 0 },
            )
        }
        server.route("Message/getNotReadMessageCount") { request ->
            server.userOf(request)
            listOf("notice", "news", "sys", "job").associateWith { type ->
                messages.count { it.type == type && it.isRead == 0 }
            }
        }
        server.route("Message/read") { request ->
            server.userOf(request)
            find(request.require("id")).isRead = 1
            "ok"
        }
        server.route("Message/info") { request ->
            server.userOf(request)
            val message = find(request.require("id"))
            message.isRead = 1
            mapOf(
                "id" to message.id, "title" to message.title, "content" to message.content,
                "targetId" to message.sourceId, "createTime" to message.createTime,
            )
        }
        server.route("Message/clearAllMessage") { request ->
            server.userOf(request)
            val type = request.param("type")
            messages.filter { type == null || it.type == type }.forEach { it.isRead = 1 }
            "ok"
        }
        server.route("Work/updateUserPosition") { request ->
            val user = server.userOf(request)
            positions.getOrPut(user.id) { ArrayList() }.add(request.require("positionData"))
            "ok"
        }
        server.route("Work/setOnlineStatus") { request ->
            val user = server.userOf(request)
            val type = request.require("type")
            if (type != "online" && type != "offline") throw ApiServer.ApiError(1, "参数错误")
            onlineStatus[user.id] = type
            "ok"
        }
    }

    companion object {
        private val byServer = WeakHashMap<ApiServer, MessageRoutes>()

        /** The message routes of [server], for other routes (a new task sends a message) and tests. */
        fun of(server: ApiServer): MessageRoutes = byServer[server]!!
    }
}
