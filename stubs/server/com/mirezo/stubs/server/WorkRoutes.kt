package com.mirezo.stubs.server

import java.util.WeakHashMap

/**
 * The server stand-in's home and work tab routes: the home statistics and task card
 * (`Work/getDataInfo`), the module clicks (`Work/clickToRecord`) and the loading-screen image
 * (`Work/getLoadingScreen`).
 */
class WorkRoutes(private val server: ApiServer) {

    /** A user's figures that no other part of the stand-in keeps. */
    class Stats {
        var livingSum = 0
        var pixTextData = 0
        var draft = 0
        var audit = 0
        var pass = 0
        var recent7days = 0
        var recent30days = 0
        var total = 0
    }

    val stats = HashMap<Int, Stats>()

    /** Each user's tasks for the home card, as `task_*` records. */
    val tasks = HashMap<Int, MutableList<Map<String, Any>>>()

    /** The modules each user opened, in order: (user id, module). */
    val clicks = ArrayList<Pair<Int, String>>()

    /** The loading-screen image and how many seconds it shows; none when null. */
    var loadingScreen: Pair<String, Int>? = null

    fun addTask(userId: Int, name: String, star: Int = 1, address: String = ""): Map<String, Any> {
        val list = tasks.getOrPut(userId) { ArrayList() }
        val now = (System.currentTimeMillis() / 1000).toInt()
        return mapOf(
            "task_id" to list.size + 1, "task_name" to name, "task_star" to star, "task_address" to address,
            "task_cooperation" to "", "task_start_time" to now, "task_end_time" to now + 3600,
            "task_latitude" to "", "task_longitude" to "", "task_type" to 1,
        ).also { list.add(it) }
    }

    fun register() {
        byServer[server] = this
        server.route("Work/getDataInfo") { request ->
            val user = server.userOf(request)
            val stat = stats.getOrPut(user.id) { Stats() }
            val userTasks = tasks[user.id].orEmpty()
            mapOf(
                "useDay" to ((System.currentTimeMillis() - user.created) / 86_400_000 + 1),
                "live" to mapOf("livingCount" to LivesRoutes.of(server).liveOf(user.id).starts, "livingSum" to stat.livingSum),
                "pixTextData" to stat.pixTextData,
                "article" to mapOf("draft" to stat.draft, "audit" to stat.audit, "pass" to stat.pass),
                "video" to mapOf("recent7days" to stat.recent7days, "recent30days" to stat.recent30days, "total" to stat.total),
                "notReadMessage" to MessageRoutes.of(server).messages.count { it.isRead == 0 },
                "taskData" to if (userTasks.isEmpty()) null else mapOf("list" to userTasks.take(5), "count" to userTasks.size),
            )
        }
        server.route("Work/clickToRecord") { request ->
            clicks.add(server.userOf(request).id to request.require("module"))
            "ok"
        }
        server.route("Work/getLoadingScreen") {
            val (image, duration) = loadingScreen ?: ("" to 0)
            mapOf("image" to image, "duration" to duration)
        }
    }

    companion object {
        private val byServer = WeakHashMap<ApiServer, WorkRoutes>()

        /** The work routes of [server], for tests. */
        fun of(server: ApiServer): WorkRoutes = byServer[server]!!
    }
}
