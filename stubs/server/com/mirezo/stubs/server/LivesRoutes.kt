package com.mirezo.stubs.server

/** The server stand-in's routes for this part of the app: the live push's address, start, heartbeat and stop. */
class LivesRoutes(private val server: ApiServer) {

    /** One user's live: on air or not, the tally (0 grey, 1 green, 2 red), its comment topics, heartbeats (fluency, time). */
    class Live(val dmsTopic: MutableList<String>) {
        var living = false
        var tallyStatus = 0
        var starts = 0
        val heartbeats: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(ArrayList())
    }

    /** By user id. */
    val lives = HashMap<Int, Live>()

    /** The push screens' reports (module, status, msg) from Work/submitRequestResult. */
    val reports: MutableList<Map<String, String>> = java.util.Collections.synchronizedList(ArrayList())

    fun liveOf(userId: Int): Live = synchronized(lives) { lives.getOrPut(userId) { Live(mutableListOf("comments_$userId")) } }

    private fun living(request: ApiServer.Request): Live =
        liveOf(server.userOf(request).id).takeIf { it.living } ?: throw ApiServer.ApiError(1, "当前没有进行中的直播")

    fun register() {
        synchronized(byServer) { byServer[server] = this }
        server.route("User/getRtmpUrl") { request -> server.userOf(request).info["publishUrl"] }
        server.route("Live/startLiving") { request ->
            val live = liveOf(server.userOf(request).id)
            live.living = true
            live.starts++
            mapOf("tallyStatus" to live.tallyStatus, "dmsTopic" to live.dmsTopic)
        }
        server.route("Live/keepLiving") { request ->
            living(request).heartbeats.add(request.require("fluency") to request.require("time"))
            mapOf("status" to 1)
        }
        server.route("Live/stopLiving") { request ->
            living(request).living = false
            mapOf("status" to 1)
        }
        server.route("Work/submitRequestResult") { request ->
            server.userOf(request)
            reports.add(mapOf("module" to request.require("module"), "status" to request.require("status"), "msg" to request.require("msg")))
            mapOf("status" to 1)
        }
    }

    companion object {
        private val byServer = java.util.WeakHashMap<ApiServer, LivesRoutes>()

        /** The live routes of [server], for tests. */
        fun of(server: ApiServer): LivesRoutes = synchronized(byServer) { byServer[server]!! }
    }
}
