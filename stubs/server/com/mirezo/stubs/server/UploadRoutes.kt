package com.mirezo.stubs.server

import java.util.TreeMap
import java.util.UUID
import java.util.WeakHashMap

/**
 * The server stand-in's media-back routes: the Aodian upload signature it issues with an expiry
 * (`User/getAodianSign`), the aodianyun DVR part upload that checks it and keeps each file's parts
 * (`/v2/DVR.UploadPart`, answering the media URL once every part is in), image upload
 * (`Work/imgUploadFile`), the upload records (`Work/reportVideoUploadRecord`, listed by
 * `Work/getVideoBackList`) and the media categories (`Mss/getCategoryList`, `Mss/createCategory`).
 */
class UploadRoutes(private val server: ApiServer) {

    class Sign(val accessId: String, var expires: Long, val nonce: String, val signature: String)

    class Record(
        val id: Int, val uin: Int, val mssType: Int, val title: String, val videoUrl: String, val type: String,
        val categoryId: Int, val remarks: String, val size: Long, val uploadTime: Long,
    )

    class Category(val id: Int, val cateName: String, val uin: Int, val sort: Int, val mssType: Int)

    /** How long an issued signature stays valid, in seconds. */
    var signLifetime = 6 * 3600L
    /** Seconds this server's clock runs ahead of the machine's (time passing for its signatures). */
    var clockOffset = 0L
    /** Issued signatures by their nonce. */
    val signs = HashMap<String, Sign>()
    /** Parts received, by file name, then by part number (from 1). */
    val parts = HashMap<String, TreeMap<Int, ByteArray>>()
    val images = HashMap<String, ByteArray>()
    val records = ArrayList<Record>()
    val categories = ArrayList<Category>()

    private fun now() = System.currentTimeMillis() / 1000 + clockOffset

    private fun aodian(flag: Int, message: String, location: String? = null) = ApiServer.Raw(
        server.gson.toJson(mapOf("Flag" to flag, "FlagString" to message) + (location?.let { mapOf("location" to it) } ?: emptyMap()))
    )

    /** One part of a signed DVR upload: refused when the signature is unknown, forged or expired. */
    fun uploadPart(request: ApiServer.Request): ApiServer.Raw {
        val sign = signs[request.headers["aodian-signature-nonce"]]
        if (sign == null || sign.accessId != request.headers["aodian-accessid"] ||
            sign.signature != request.headers["aodian-signature"] ||
            sign.expires.toString() != request.headers["aodian-expires"]
        ) return aodian(401, "签名无效")
        if (now() >= sign.expires) return aodian(402, "签名已过期")
        val fileName = request.param("fileName").orEmpty()
        val partNum = request.param("partNum")?.toIntOrNull() ?: 0
        val partCount = request.param("partCount")?.toIntOrNull() ?: 0
        val bytes = request.files["part"]
        if (fileName.isEmpty() || bytes == null || partNum !in 1..partCount) return aodian(400, "参数错误")
        val received = parts.getOrPut(fileName) { TreeMap() }
        received[partNum] = bytes
        val complete = (1..partCount).all { it in received }
        if (complete) server.media["/${sign.accessId}/$fileName"] = fileOf(fileName)
        return aodian(100, "成功", if (complete) "https://vod.aodianyun.com/${sign.accessId}/$fileName" else null)
    }

    /** The whole file of [fileName] as its parts join up. */
    fun fileOf(fileName: String): ByteArray = parts[fileName].orEmpty().values.fold(ByteArray(0)) { all, part -> all + part }

    fun register() {
        byServer[server] = this
        server.route("User/getAodianSign") { request ->
            val user = server.userOf(request)
            val sign = Sign("access_${user.id}", now() + signLifetime, UUID.randomUUID().toString(), UUID.randomUUID().toString())
            signs[sign.nonce] = sign
            mapOf(
                "access_id" to sign.accessId, "expires" to sign.expires,
                "signature_nonce" to sign.nonce, "signature" to sign.signature,
            )
        }
        server.route("/v2/DVR.UploadPart") { request -> uploadPart(request) }
        server.route("Work/imgUploadFile") { request ->
            server.userOf(request)
            val bytes = request.files["file"] ?: throw ApiServer.ApiError(1, "缺少文件")
            val saveName = "${UUID.randomUUID()}.jpg"
            images[saveName] = bytes
            server.media["/upload/$saveName"] = bytes
            mapOf("saveName" to saveName, "fileName" to "https://files.service.example/upload/$saveName")
        }
        server.route("Work/reportVideoUploadRecord") { request ->
            val user = server.userOf(request)
            val record = Record(
                records.size + 1, user.id, request.require("mssType").toInt(), request.require("title"),
                request.require("videoUrl"), request.require("type"), request.param("categoryId")?.toIntOrNull() ?: 0,
                request.param("remarks").orEmpty(), request.param("size")?.toLongOrNull() ?: 0L, now(),
            )
            records.add(record)
            "上报成功"
        }
        server.route("Work/getVideoBackList") { request ->
            val user = server.userOf(request)
            val page = request.param("page")?.toIntOrNull() ?: 1
            val num = request.param("num")?.toIntOrNull() ?: 10
            records.filter { it.uin == user.id }.reversed().drop((page - 1) * num).take(num).map {
                mapOf(
                    "id" to it.id, "mssType" to it.mssType, "title" to it.title, "videoUrl" to it.videoUrl,
                    "uploadTime" to it.uploadTime, "videoPlayUrl" to if (it.mssType == 3) "" else it.videoUrl,
                    "videoCoverImg" to if (it.mssType == 3) it.videoUrl else "", "status" to 1,
                )
            }
        }
        server.route("Mss/getCategoryList") { request ->
            val user = server.userOf(request)
            fun of(type: Int) = categories.filter { it.uin == user.id && it.mssType == type }
                .map { mapOf("id" to it.id, "cateName" to it.cateName, "uin" to it.uin, "sort" to it.sort) }
            mapOf("video" to of(1), "audio" to of(2), "image" to of(3))
        }
        server.route("Mss/createCategory") { request ->
            val user = server.userOf(request)
            val name = request.require("cateName")
            val type = request.require("mssType").toInt()
            if (categories.any { it.uin == user.id && it.mssType == type && it.cateName == name }) {
                throw ApiServer.ApiError(1, "分组已存在")
            }
            Category(categories.size + 1, name, user.id, categories.size + 1, type).also { categories.add(it) }.id
        }
    }

    companion object {
        private val byServer = WeakHashMap<ApiServer, UploadRoutes>()

        /** The routes [server] registered, to look at or change its state. */
        fun of(server: ApiServer): UploadRoutes = byServer[server]!!
    }
}
