/*
 * Resolves host names on a new thread and waits at most the configured timeout, so a stalled
 * system lookup cannot hold an OkHttp call longer than that.
 */
package com.mirezo.library.net

import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class MireZoDns(private val timeout: Long, private val timeUnit: TimeUnit) : Dns{
    override fun lookup(hostname: String): MutableList<InetAddress> {
        if (hostname.isBlank()) {
            throw UnknownHostException("当前域名无效,请检查网络")
        }
        try {
            val task = FutureTask(Callable { InetAddress.getAllByName(hostname).toList() as MutableList<InetAddress> })
            val thread = Thread(task)
            thread.start()
            return task.get(timeout, timeUnit)
        } catch (e: Exception) {
            val un = UnknownHostException("当前网络无法连接")
            un.initCause(e)
            throw un
        }
    }
}
