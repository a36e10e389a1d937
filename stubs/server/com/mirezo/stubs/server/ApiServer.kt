/*
 * Imitates the backend only as far as the tests need. Every request goes to one handler. It
 * decodes URL-encoded or multipart bodies, where file parts go to files, and looks up a route by
 * path with /v2/soldier/ stripped. A path with no route is served from media, or answered with
 * 404. A route's result is wrapped in the envelope with errorCode 0, and a null result becomes an
 * empty string as data. ApiError still answers 200 but with its errorCode, other exceptions answer
 * 500, and Raw replies are sent unwrapped. Multipart bodies are read as ISO-8859-1, so uploaded
 * bytes come through unchanged.
 */
package com.mirezo.stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stand-in for the app's own backend (api.service.example, files.service.example) and the
 * aodianyun hosts: a small HTTP server on this machine, with no framework, that keeps its state
 * (users, tokens, records) in memory and answers with the envelope
 * `{code, errorCode, errorMessage, data}` that CommonCallback reads. Each part of the app adds its
 * routes in a file of its own beside this one. Point the app at it with the system property
 * `mirezo.server` (see library/net/ServerAddress.kt).
 */
class ApiServer(port: Int = 0) {

    class Request(
        val method: String,
        val path: String,
        val host: String,
        val query: Map<String, String>,
        val form: Map<String, String>,
        val files: Map<String, ByteArray>,
        val headers: Map<String, String>,
        val body: ByteArray,
    ) {
        /** A form field, else a query parameter. */
        fun param(name: String): String? = form[name] ?: query[name]
        fun require(name: String): String = param(name)?.takeIf { it.isNotEmpty() } ?: throw ApiError(1, "缺少参数 $name")
        val token: String? get() = headers["token"]
        val text: String get() = String(body)
    }

    /** A failure answered inside the envelope (errorCode 101 or 102 logs the app out). */
    class ApiError(val errorCode: Int, message: String) : RuntimeException(message)

    /** A reply sent as it is, without the envelope (the aodianyun hosts answer in their own form). */
    class Raw(val json: String, val status: Int = 200)

    val gson: Gson = GsonBuilder().serializeNulls().create()
    private val routes = HashMap<String, (Request) -> Any?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The media files it holds, by path, served to the requests no route answers: uploads and the test stream. */
    val media: MutableMap<String, ByteArray> = java.util.concurrent.ConcurrentHashMap(
        mapOf("/live/test_channel.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-ENDLIST\n".toByteArray())
    )

    /** Every request the server answered, newest last, as "METHOD path". */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    val users = UserRoutes(this)

    init {
        users.register()
        MessageRoutes(this).register()
        WorkRoutes(this).register()
        LivesRoutes(this).register()
        LcpsRoutes(this).register()
        ManuscriptRoutes(this).register()
        TeletextRoutes(this).register()
        TaskRoutes(this).register()
        UploadRoutes(this).register()
        server.createContext("/") { exchange -> handle(exchange) }
    }

    /** Answers [path] (relative to `/v2/soldier/` for the app's own API, else absolute, starting with `/`). */
    fun route(path: String, handler: (Request) -> Any?) {
        routes[path.removePrefix("/v2/soldier/")] = handler
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): ApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** The signed-in user of a request, by its `token` header; errorCode 101 when there is none. */
    fun userOf(request: Request): UserRoutes.User =
        users.byToken(request.token) ?: throw ApiError(101, "登录已过期,请重新登录")

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val contentType = headers["content-type"].orEmpty()
        val files = HashMap<String, ByteArray>()
        val form = when {
            contentType.startsWith("application/x-www-form-urlencoded") -> decode(String(body))
            contentType.startsWith("multipart/") -> multipart(body, contentType.substringAfter("boundary="), files)
            else -> emptyMap()
        }
        val path = exchange.requestURI.rawPath
        val request = Request(
            exchange.requestMethod, path, headers["x-original-host"] ?: headers["host"].orEmpty(),
            decode(exchange.requestURI.rawQuery.orEmpty()), form, files, headers, body
        )
        calls.add("${exchange.requestMethod} ${path.removePrefix("/v2/soldier/")}")
        val handler = routes[path.removePrefix("/v2/soldier/")]
        val (status, text) = when (handler) {
            null -> media[path]?.let { return send(exchange, 200, it, "application/octet-stream") }
                ?: (404 to envelope(404, 404, "not found", null))
            else -> try {
                when (val result = handler(request)) {
                    is Raw -> result.status to result.json
                    else -> 200 to envelope(200, 0, "", result)
                }
            } catch (e: ApiError) {
                200 to envelope(200, e.errorCode, e.message.orEmpty(), null)
            } catch (e: Exception) {
                e.printStackTrace()
                500 to envelope(500, 500, e.toString(), null)
            }
        }
        send(exchange, status, text.toByteArray(), "application/json; charset=utf-8")
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun envelope(code: Int, errorCode: Int, message: String, data: Any?): String =
        gson.toJson(mapOf("code" to code, "errorCode" to errorCode, "errorMessage" to message, "data" to (data ?: "")))

    private fun decode(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun multipart(body: ByteArray, boundary: String, files: MutableMap<String, ByteArray>): Map<String, String> {
        val fields = HashMap<String, String>()
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val head = part.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
            if (head.contains("filename=")) {
                files[name] = content.toByteArray(Charsets.ISO_8859_1)
            } else {
                fields[name] = String(content.toByteArray(Charsets.ISO_8859_1))
            }
        }
        return fields
    }

    companion object {
        /** Starts the server stand-in on [args]'s port (default 8090) and keeps it running. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(args.firstOrNull()?.toInt() ?: 8090).start()
            println("server stand-in at ${server.url}")
        }
    }
}
