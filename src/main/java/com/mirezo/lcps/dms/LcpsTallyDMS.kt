/*
 * Connects to an MQTT broker, subscribes to one topic, and turns LCPS_LIGHT_STATUS messages into a
 * TallyColor handed to the caller's callback. initDMS must run first: it stores the callback and
 * client id, builds the config, initializes the shared MqttManager singleton with the
 * subscription, then connects using connectBlock, which keeps retrying after failures.
 */
package com.mirezo.lcps.dms

import android.app.Application
import com.blankj.utilcode.util.LogUtils
import com.mirezo.dms.MqttConfig
import com.mirezo.dms.MqttManager
import com.mirezo.dms.MqttSubscriber
import com.mirezo.library.net.ApiClient
import com.mirezo.library.utils.UserInfoHolder
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object LcpsTallyDMS {
    private val logTag: String? = LcpsTallyDMS::class.simpleName
    lateinit var mqttManager: MqttManager
    private lateinit var onTallyChange: (TallyColor) -> Unit
    private lateinit var clientId: String

    /**
     * Volatile so the flag set in initDMS is seen by other threads; it is set before any setup, so
     * it stays true even if a later step throws.
     */
    @Volatile
    var initialized = false

    fun initDMS(application: Application, topic: String, sub_key: String, onTallyChange: (TallyColor) -> Unit) {
        initialized = true
        this@LcpsTallyDMS.onTallyChange = onTallyChange
        // Requires a logged-in user: a null userInfo throws here before any MQTT setup, and the
        // phone field becomes the MQTT client id.
        clientId = UserInfoHolder.userInfo!!.info.phone
        MqttConfig().create().apply {
            setBaseUrl("tcp://mqttdms.aodianyun.com:1883")
            setUserName("0")
            setPassword(sub_key)
            setClientId(clientId)
            setDebug(ApiClient.stage == "test")
        }.let { mqttConfig ->
            mqttManager = MqttManager.getInstance()
            mqttManager.init(application, mqttConfig) {
                mqttManager.subscribe(topic) {
                    onMessageArrived { _, message, _ ->
                        message?.run {
                            // Null or blank payloads are dropped before parsing.
                            if (this.isBlank()) return@onMessageArrived
                            LogUtils.dTag(LcpsTallyDMS.logTag, this)
                            try {
                                val jsonObject = JsonParser.parseString(this).asJsonObject
                                // Non-object JSON or a missing field throws and falls to the catch
                                // below, so a malformed message is logged and dropped; other Cmd
                                // values are ignored.
                                if (jsonObject["Cmd"].asString == "LCPS_LIGHT_STATUS") {
                                    val data = jsonObject["Data"].asJsonObject
                                    val pvwVideo = data["PvwVideoStatus"].asString == "ON"
                                    val pvwAudio = data["PvwAudioStatus"].asString == "ON"
                                    val pgmVideo = data["PgmVideoStatus"].asString == "ON"
                                    val pgmAudio = data["PgmAudioStatus"].asString == "ON"

                                    // Program outranks preview: PvwVideoStatus ON with
                                    // PgmAudioStatus ON gives RED, preview alone gives GREEN, all
                                    // off gives GRAY.
                                    this@LcpsTallyDMS.onTallyChange(if (pgmVideo || pgmAudio) TallyColor.RED else if (pvwVideo || pvwAudio) TallyColor.GREEN else TallyColor.GRAY)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                LogUtils.eTag(LcpsTallyDMS.logTag, e.message)
                            }
                        }
                    }
                }
            }
            LogUtils.dTag(logTag, "DMS开始连接")
            mqttManager.connect(connectBlock)
        }

    }

    // On connection failure, wait and reconnect if still disconnected
    private val connectBlock: MqttSubscriber.() -> Unit get() = {
        onConnectFailed { throwable: Throwable? ->
            LogUtils.eTag(logTag, "DMS连接失败 ${throwable?.message}")
            // Each failure starts a new coroutine that waits 3.5 s and reconnects only if still
            // disconnected; the getter builds a fresh block with this same handler, so retries
            // repeat for as long as failures are reported.
            CoroutineScope(Dispatchers.Default).launch {
                delay(3500)
                if (!mqttManager.isConnected()) {
                    mqttManager.connect(connectBlock)
                }
            }
        }
    }
}
