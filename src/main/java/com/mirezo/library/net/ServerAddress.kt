package com.mirezo.library.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import java.net.URI

/**
 * The one run-time setting that points every server address the code names at another machine:
 * the system property `mirezo.server` (for example `http://127.0.0.1:8090`). Unset, the code's own
 * addresses are used unchanged.
 */
object ServerAddress {
    const val ORIGINAL_HOST = "X-Original-Host"

    private val server get() = System.getProperty("mirezo.server")?.toHttpUrlOrNull()

    /** An http(s) or ws(s) address goes to the setting's scheme, host and port; any other (MQTT's tcp) keeps its port. */
    fun rewrite(address: String): String {
        val server = server ?: return address
        val uri = URI.create(address)
        return when (uri.scheme) {
            "http", "https", "ws", "wss" -> {
                val scheme = if (uri.scheme.startsWith("ws")) "ws" else server.scheme
                // A WebSocket server of its own, if any: the property `mirezo.ws` (http://host:port).
                val target = System.getProperty("mirezo.ws")?.takeIf { scheme == "ws" }?.toHttpUrlOrNull() ?: server
                URI(scheme, null, target.host, target.port, uri.rawPath, uri.rawQuery, null).toString()
            }
            else -> URI(uri.scheme, null, server.host, uri.port, uri.rawPath, uri.rawQuery, null).toString()
        }
    }

    /** Sends each request to the setting's address, telling the server which host it was meant for. */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        val target = server ?: return@Interceptor chain.proceed(request)
        chain.proceed(
            request.newBuilder()
                .url(request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build())
                .header(ORIGINAL_HOST, request.url.host)
                .build()
        )
    }
}
