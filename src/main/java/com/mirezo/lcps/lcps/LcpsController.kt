/*
 * Drives a mixed multi-stream layout on a remote host. A WebSocket reports status events, an HTTP
 * GET fetches which streams are playing, and an HTTP POST sends a 640x360 mix description built
 * from that status. Construction runs the caller's event configuration and opens the socket. On
 * open, the socket subscribes, announces this channel and triggers the first status fetch, whose
 * result feeds refreshLayout and then postMcu. Retries and delayed callbacks go through
 * runDelayed, and the shared stopped flag, once set, halts fetches, posts, error reports and
 * reconnects.
 */
package com.mirezo.lcps.lcps

import android.graphics.Point
import com.blankj.utilcode.util.LogUtils
import com.mirezo.lcps.net.lcpsApi
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.ServerAddress
import com.mirezo.library.net.TokenInterceptor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * channel is this controller's own index in the play-status list, and its stream is never given a
 * grid tile. url is a host name placed into both the https and wss addresses.
 */
class LcpsController(val url: String, val channel: Int, configure: (LcpsControllerEvent.() -> Unit)) {
    /**
     * Zero-based page of four grid tiles; refreshLayout clamps it to an existing page and stores
     * the clamped value back.
     */
    private var page = 0
    val playStatus = arrayListOf<Boolean>()//存储云端播放状态
    /**
     * Top-left corners from the last grid layout, one per play-status entry in list order; the
     * enlarged layout leaves it empty.
     */
    val points = arrayListOf<Point>()
    var webSocket: WebSocketClient? = null
    private val tag = this::class.java.simpleName
    var enlargeIndex = -1//放大点击的索引 -1代表没有被点击 其他代表点击的索引值
    /**
     * Set when this channel's pushStream event arrives or the server closes the socket; nothing
     * here resets it, so a stopped controller stays inert.
     */
    var stopped = false
    val controllerEvent = LcpsControllerEvent()

    /**
     * Reconnect attempts left; reset to 3 after construction and on every successful open.
     */
    private var retries = 3

    /**
     * Fetches the play-status array and rebuilds the layout from it; network failures retry every
     * 2 seconds until stopped.
     */
    private fun requestPlayStatus() {
        if (stopped) return
        ApiClient.lcpsApi().fetchUrl("https://$url/getPlayStatus")
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // A blank body leaves the previous status and layout in place and reports
                    // nothing.
                    if (response.body().isNullOrBlank()) return
                    try {
                        val json = JsonParser.parseString(response.body() ?: "")
                        var jsonArray =
                            json.asJsonObject["playStatus"].asJsonArray
                        // The old list is cleared only after the "playStatus" field has been read,
                        // so a body without that field throws into handleError first.
                        playStatus.clear()
                        for (index in 0 until jsonArray.size()) {
                            playStatus.add(jsonArray[index].asBoolean)
                        }
                        refreshLayout()
                    } catch (e: Exception) {
                        handleError(e)
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    handleError(t)
                    runDelayed(2000L) {
                        requestPlayStatus()
                    }
                }
            })
    }

    /**
     * Turns a failure into a user message through onMessage by matching known substrings of the
     * exception text; a null message reports nothing, and errors after stopping are dropped.
     */
    private fun handleError(t: Throwable) {
        if (stopped) return
        LogUtils.eTag(tag, t.toString())
        val errorMessage = t.message
        when {
            errorMessage?.contains("to resolve host") == true -> {
                controllerEvent.onMessage?.invoke("当前网络异常,请检查网络连接")
            }

            errorMessage?.contains("failed to connect to") == true -> {
                controllerEvent.onMessage?.invoke("当前网络无法连接")
            }

            errorMessage?.contains("timeout") == true -> {
                controllerEvent.onMessage?.invoke("当前网络不稳定")
            }

            errorMessage?.contains("Software caused connection abort") == true -> {
                controllerEvent.onMessage?.invoke("当前网络无法连接")
            }

            else -> {
                errorMessage?.let {
                    controllerEvent.onMessage?.invoke(it)
                }
            }

        }
    }

    /**
     * Synchronized because it is called from the status callback thread as well as by callers; it
     * clamps the page, builds one six-number entry per status entry, and posts the mix.
     */
    @Synchronized
    fun refreshLayout(page: Int = this.page, callback: (() -> Unit)? = null) {
        // Works on a snapshot so the loops below see a fixed list even if a status response
        // replaces playStatus meanwhile.
        val localPlayStatus = playStatus.toMutableList()
        // validCount counts playing streams other than this channel and the last entry, which is
        // kept out of the grid.
        var validCount = 0
        localPlayStatus.forEachIndexed { index, it ->
            if (index != localPlayStatus.lastIndex && index != channel && it) {
                validCount++
            }
        }
        var localPage = page
        points.clear()
        // The last status entry is reported through onMuteChanged rather than laid out as a tile.
        controllerEvent.onMuteChanged?.invoke(playStatus.lastOrNull() == true)
        //page不能超过最大页面
        if (localPage * 4 >= validCount) {
            // Clamps to the last page: with 5 valid streams and page 3, 12 >= 5 gives (5 - 1) / 4
            // = 1; with none, (0 - 1) / 4 is 0 in integer division.
            localPage = (validCount - 1) / 4
        }
        if (localPage < 0) localPage = 0
        this.page = localPage
        // Ceiling of validCount / 4, so 5 streams give 2 pages and 8 also give 2.
        var pageCount = if (validCount % 4 == 0) validCount / 4 else validCount / 4 + 1
        val mixes = JsonArray()
        // Enlarged mode applies only while the chosen entry is still playing; otherwise the else
        // branch resets enlargeIndex and uses the grid.
        if (enlargeIndex > -1 && localPlayStatus.getOrNull(enlargeIndex) == true) {
            localPlayStatus.forEachIndexed { index, it ->
                val json = JsonArray()
                // Every other entry is placed at (640, 360), the far corner of the 640x360 canvas,
                // so it falls outside the visible area; its last value is 100 only for playing
                // streams other than this channel.
                if (index != enlargeIndex) {
                    json.add(640)
                    json.add(360)
                    json.add(640)
                    json.add(360)
                    json.add(0)
                    if (index == channel || !it) {
                        json.add(0)
                    } else {
                        json.add(100)
                    }
                } else {
                    // The enlarged entry covers the whole canvas from (0, 0) at 640x360.
                    json.add(0)
                    json.add(0)
                    json.add(640)
                    json.add(360)
                    json.add(1)
                    json.add(100)
                }
                mixes.add(json)
            }
        } else {
            enlargeIndex = -1
            // index numbers the valid streams in grid order, so stream number k belongs to page k
            // / 4 in slot k % 4.
            var index = 0
            localPlayStatus.forEachIndexed { position, it ->
                //添加一个json 包裹六个Int
                val json = JsonArray()
                if (position != channel && it) {
                    // A valid stream gets a visible tile only when its number falls within the
                    // current page's four slots and it is not the last status entry.
                    if (position != playStatus.lastIndex && localPage * 4 <= index && localPage * 4 + 3 >= index) {
                        //前四个
                        when (index % 4) {
                            // Slots 0 to 3 map to the top-left, top-right, bottom-left and
                            // bottom-right positions at x 0 or 328 and y 0 or 188.
                            0 -> {
                                json.add(0)
                                json.add(0)
                            }

                            1 -> {
                                json.add(328)
                                json.add(0)
                            }

                            2 -> {
                                // On a last page holding three tiles, the third one moves to x =
                                // 164. For example, 7 valid streams on page 1 put numbers 4, 5 and
                                // 6 into slots 0, 1 and 2, and the slot-2 tile is centred ((640 -
                                // 312) / 2 = 164).
                                if (validCount % 4 == 3 && this.page == pageCount - 1) {
                                    json.add(328 - 164)
                                } else {
                                    json.add(0)
                                }
                                json.add(188)
                            }

                            3 -> {
                                json.add(328)
                                json.add(188)
                            }
                        }
                        // Each tile is 312x172, leaving a 16-pixel gap before the neighbouring
                        // tile at 328 or 188.
                        json.add(640 - 328)
                        json.add(360 - 188)
                        json.add(1)
                        json.add(100)
                        mixes.add(json)
                        points.add(Point(json[0].asInt, json[1].asInt))
                        index++
                    } else {
                        //其他画面需要缩小为640*360
                        json.add(640)
                        // Valid streams on other pages are moved to the off-canvas corner at full
                        // 640x360 size, keeping their last value at 100.
                        json.add(360)
                        json.add(640)
                        json.add(360)
                        json.add(0)
                        json.add(100)
                        mixes.add(json)
                        points.add(Point(json[0].asInt, json[1].asInt))
                        // Off-page streams still advance the running number, so later streams keep
                        // their page positions.
                        if (this.page * 4 > index || this.page * 4 + 3 < index) {
                            index++
                        }
                    }
                } else {
                    // This channel and streams that are not playing are placed off-canvas with
                    // last value 0.
                    json.add(640)
                    json.add(360)
                    json.add(640)
                    json.add(360)
                    json.add(0)
                    json.add(0)
                    mixes.add(json)
                    points.add(Point(json[0].asInt, json[1].asInt))
                }

            }
        }
        val request = JsonObject()
        request.addProperty("channel", channel.toString())
        request.add("enable", JsonPrimitive(true))
        request.add("mix", mixes)
        request.addProperty("w", 640)
        request.addProperty("h", 360)
        request.addProperty("r", 58)
        request.addProperty("g", 63)
        request.addProperty("b", 66)
        // pageCount is passed on so postMcu can report it through onProgressChanged once the host
        // accepts the layout.
        postMcu(request.toString(), pageCount, callback)
    }

    /**
     * Handlers are installed before connect() so that socket callbacks find them.
     */
    init {
        controllerEvent.configure()
        connect()
        retries = 3
    }

    /**
     * Replaces any existing socket with a new one to the same host on port 443, sending the
     * headers from TokenInterceptor; onError's delayed reconnect also calls this.
     */
    fun connect() {
        // Closing first keeps only one socket reporting to this controller; the old socket's
        // onClose arrives with remote false and is ignored.
        webSocket?.close()
        webSocket = object :
            WebSocketClient(URI.create(ServerAddress.rewrite("wss://$url:443")), TokenInterceptor.headers()) {
            // Handles three server events. A play-status change refetches the status, this
            // channel's pushStream status ends the controller, and this channel's center_close
            // disconnect pauses it.
            override fun onMessage(json: String?) {
                if (json == null) return
                try {
                    val jsonObject = JsonParser.parseString(json).asJsonObject
                    //播放状态变化时重新获取播放状态
                    if (jsonObject["msg"]?.asString == "onPlayStatusChange" && jsonObject["level"]?.asString == "info") {
                        requestPlayStatus()
                        return
                    }
                    if (jsonObject["event"]?.asString == "connect_status") {
                        val data = jsonObject["data"]?.asJsonObject
                        val index = data?.getAsJsonPrimitive("index")?.asString
                        val value = data?.getAsJsonPrimitive("value")?.asString
                        if (index == channel.toString()) {
                            if (value == "pushStream") {
                                //云存上麦成功
                                stopped = true
                                controllerEvent.onPlay?.invoke()
                                // Normal close code 1000; because stopped is already set, the
                                // resulting onClose does nothing.
                                close(1000)
                            }
                        }
                    }
                    //判断是否为离开上抹
                    if (jsonObject["event"]?.asString == "center_close") {
                        val data = jsonObject["data"]?.asJsonObject
                        val index = data?.getAsJsonPrimitive("index")?.asString
                        val value = data?.getAsJsonPrimitive("info")?.asString
                        if (index == channel.toString()) {
                            if (value == "disconnect") {
                                controllerEvent.onPause?.invoke()
                            }
                        }

                    }
                } catch (e: Exception) {
                    handleError(e)
                }
            }

            // Resets the retry budget, subscribes to the lcps.status topic, announces this channel
            // as pushStream with a one-based label, then fetches the play status.
            override fun onOpen(h: ServerHandshake?) {
                controllerEvent.onConnectionChanged?.invoke(true)
                retries = 3
                val json = JsonObject()
                json.addProperty("event", "StartSubscribeMessage")
                json.add("data", JsonObject().apply {
                    addProperty("variefy", "YOUR_VERIFY_KEY")
                    addProperty("topic", "lcps.status")
                })
                send(json.toString())
                val json1 = JsonObject()
                json1.addProperty("event", "connect_status")
                json1.add("data", JsonObject().apply {
                    addProperty("index", channel.toString())
                    addProperty("value", "pushStream")
                    addProperty("info", "画面${channel + 1}已上麦")
                })
                send(json1.toString())
                requestPlayStatus()

            }

            // Only a close started by the server stops the controller and raises onStop; local
            // closes, such as those in connect() or after pushStream, are ignored.
            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                if (stopped) return
                if (remote) {
                    stopped = true
                    controllerEvent.onStop?.invoke()
                }
            }

            // The first error after a fresh budget reports the connection as lost. While the
            // socket is not connected, each error spends one retry and reconnects 3 seconds later;
            // once the budget is used up, onRetry is raised instead. Errors on a connected socket
            // do neither.
            override fun onError(ex: Exception) {
                if (stopped) return
                if (retries == 3) {
                    controllerEvent.onConnectionChanged?.invoke(false)
                }
                //无法连接,持续尝试重连3次
                if (socket?.isConnected == false) {
                    if (retries > 0) {
                        retries--
                        runDelayed(3000L) {
                            this@LcpsController.connect()
                        }
                        LogUtils.eTag(tag, "网络连接差,尝试重连")
                        controllerEvent.onMessage?.invoke("网络连接差,尝试重连")
                        return
                    }
                }
                //重连次数用尽且仍未连接,重新触发云存上麦
                if (retries <= 0 && socket?.isConnected == false) {
                    controllerEvent.onRetry?.invoke()
                }
            }

        }
        webSocket?.connect()
    }

    /**
     * Runs the action on a new coroutine on the Default dispatcher after the delay; stopped is
     * checked before scheduling and again after waiting, so nothing runs once the controller
     * stops.
     */
    private fun runDelayed(delayed: Long, runnable: () -> Unit) {
        if (stopped) return
        CoroutineScope(Dispatchers.Default).launch {
            delay(delayed)
            if (stopped) return@launch
            runnable()
        }
    }

    /**
     * Sends the mix JSON to the host's setMcu endpoint. On success it reports pages when not
     * negative and runs callback 400 ms later; on failure it reports the error and resends after 2
     * seconds.
     */
    private fun postMcu(
        json: String,
        pages: Int,
        callback: (() -> Unit)? = null
    ) {
        if (stopped) return
        ApiClient.lcpsApi().postUrl("https://$url/setMcu", json.toRequestBody("application/json".toMediaType()))
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (stopped) return
                    //刷新页面的界面
                    if (pages > -1) {
                        controllerEvent.onProgressChanged?.invoke(pages)
                    }
                    runDelayed(400L) {
                        callback?.invoke()
                    }

                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    handleError(t)
                    runDelayed(2000L) {
                        postMcu(json, pages)
                    }
                }
            })
    }

}
