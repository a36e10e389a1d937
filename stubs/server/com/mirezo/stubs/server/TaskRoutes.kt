package com.mirezo.stubs.server

import java.util.WeakHashMap

/**
 * The server stand-in's task routes, `Task/...`: each user's tasks (waiting 1, running 2, done 4),
 * their lists, history, detail and the home-screen widgets' lists; and the static map image of the
 * AMap web API (`/v3/staticmap`), answered with a plain placeholder picture.
 */
class TaskRoutes(private val server: ApiServer) {

    class Task(val id: Int, val uin: Int, val name: String, var status: Int) {
        var type = 1
        var star = 1
        var startTime = System.currentTimeMillis() / 1000
        var endTime = startTime + 3600
        var address = ""
        var latitude = ""
        var longitude = ""
        var content = ""
        var cooperation = ""
        var distributor = ""
        var executor = ""
        var isExecutor = 1
        var isRead = 0
    }

    val tasks: MutableList<Task> = java.util.Collections.synchronizedList(ArrayList())

    fun add(uin: Int, name: String, status: Int = 1, block: Task.() -> Unit = {}) =
        Task(tasks.size + 1, uin, name, status).apply(block).also { tasks.add(it) }

    private fun common(task: Task) = mapOf(
        "task_id" to task.id, "task_name" to task.name, "task_address" to task.address, "task_star" to task.star,
        "task_start_time" to task.startTime, "task_end_time" to task.endTime, "task_type" to task.type,
        "task_latitude" to task.latitude, "task_longitude" to task.longitude, "task_content" to task.content,
        "task_cooperation" to task.cooperation,
    )

    private fun page(request: ApiServer.Request, list: List<Task>): List<Task> {
        val page = request.param("page")?.toIntOrNull() ?: 1
        val num = request.param("num")?.toIntOrNull() ?: 10
        return list.drop((page - 1) * num).take(num)
    }

    private fun mine(request: ApiServer.Request): List<Task> {
        val user = server.userOf(request)
        return tasks.filter { it.uin == user.id }.reversed()
    }

    fun register() {
        byServer[server] = this
        server.route("Task/list") { request ->
            val list = mine(request).filter { it.status != 4 }
            mapOf("list" to page(request, list).map { common(it) + ("isRead" to it.isRead) }, "count" to list.size)
        }
        server.route("Task/historyList") { request ->
            val list = mine(request).filter { it.status == 4 }
            mapOf("list" to page(request, list).map { common(it) }, "count" to list.size)
        }
        server.route("Task/info") { request ->
            val id = request.require("taskId").toInt()
            val task = mine(request).firstOrNull { it.id == id } ?: throw ApiServer.ApiError(1, "任务不存在")
            task.isRead = 1
            common(task) + mapOf(
                "task_status" to task.status, "is_executor" to task.isExecutor,
                "task_distributor" to task.distributor, "task_executor" to task.executor,
            )
        }
        server.route("Task/listOfComponent") { request ->
            val mine = mine(request)
            val waiting = mine.filter { it.status == 1 }
            val num = request.param("num")?.toIntOrNull() ?: 1
            mapOf(
                "nearTask" to mapOf("list" to waiting.filter { it.latitude.isNotBlank() }.take(num).map { common(it) }),
                "runTask" to mapOf("list" to mine.filter { it.status == 2 }.take(num).map { common(it) }),
                "waitTask" to mapOf(
                    "list" to waiting.take(num).map { common(it) }, "count" to waiting.size,
                    "countStar" to waiting.count { it.star >= 3 },
                ),
            )
        }
        // A 4x4 24-bit BMP, every byte of it below 0x80 so that it goes out unchanged as text.
        server.route("/v3/staticmap") {
            // Whatever the query asks, this answers the same small fixed picture, unlike the AMap
            // web API, which draws a map of the requested place and size.
            val header = intArrayOf(
                'B'.code, 'M'.code, 102, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 1, 0,
                24, 0, 0, 0, 0, 0, 48, 0, 0, 0, 19, 11, 0, 0, 19, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            )
            val pixels = IntArray(48) { intArrayOf(0x60, 0x70, 0x40)[it % 3] }
            ApiServer.Raw((header + pixels).map { it.toChar() }.joinToString(""))
        }
    }

    companion object {
        private val byServer = WeakHashMap<ApiServer, TaskRoutes>()

        /** The task routes of [server], for tests. */
        fun of(server: ApiServer): TaskRoutes = byServer[server]!!
    }
}
