/*
 * Connects to an MQTT broker as the stored user and forwards messages from one topic to a
 * listener. initDMS must run first: it fills the credentials and listener, builds the config, and
 * registers a callback that subscribes to pic_text_<topicId>. SubscribeTopic attaches
 * MessageHandler, which parses each non-blank message as JSON and hands its cmd and status to
 * reportChangedListener.
 */
package com.mirezo.teletext.dms

import android.app.Application
import com.blankj.utilcode.util.LogUtils
import com.mirezo.dms.MqttConfig
import com.mirezo.dms.MqttManager
import com.mirezo.dms.MqttSubscriber
import com.mirezo.library.net.ApiClient
import com.mirezo.library.utils.UserInfoHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

object TeletextRoomDMS {

    private val tag = TeletextRoomDMS::class.simpleName

    /**
     * Set only by initDMS, so reading any of these before that call throws.
     */
    lateinit var mqttManager: MqttManager
    lateinit var clientId: String
    lateinit var publishKey: String
    lateinit var subscribeKey: String
    lateinit var reportChangedListener: ReportChangedListener

    @Volatile
    var initialized: Boolean = false

    fun initDMS(application: Application, topicId: Int, reportChangedListener: ReportChangedListener) {
        initialized = true
        this.reportChangedListener = reportChangedListener
        // Throws NullPointerException if no user is stored; the user's phone becomes the client
        // id.
        clientId = (UserInfoHolder.userInfo!!).info.phone
        publishKey = (UserInfoHolder.userInfo!!).info.pub_key
        subscribeKey = (UserInfoHolder.userInfo!!).info.sub_key
        val config = MqttConfig()
            .create()
            .also {
                it.setBaseUrl("tcp://mqttdms.aodianyun.com:1883")
                    .setUserName(publishKey)
                    .setPassword(subscribeKey)
                    .setClientId(clientId)
                    .setDebug(ApiClient.stage == "test")
            }
        mqttManager = MqttManager.instance
        // For example, topicId 12 gives the topic pic_text_12.
        mqttManager.init(application, config) {
            LogUtils.dTag(tag, "pic_text_$topicId")
            mqttManager.subscribe("pic_text_$topicId", SubscribeTopic)
        }
        LogUtils.dTag(tag, "DMS开始连接")
        connect(topicId)
    }

    private fun connect(topicId: Int) {
        mqttManager.connect {
            onConnectFailed { e ->
                LogUtils.eTag(tag, "DMS连接失败 ${e?.message}")
                // Retry the connection after a short delay if still disconnected
                CoroutineScope(Dispatchers.IO).launch {
                    // Each failure starts a coroutine in a fresh scope; it retries after 3.5
                    // seconds only if the client is still disconnected.
                    delay(3500)
                    if (!mqttManager.isConnected()) {
                        connect(topicId)
                    }
                }
            }
        }
    }

    private object SubscribeTopic : (MqttSubscriber) -> Unit {
        override fun invoke(subscriber: MqttSubscriber) {
            subscriber.onMessageArrived(MessageHandler)
        }
    }

    private object MessageHandler : (String, String?, Int) -> Unit {
        override fun invoke(topic: String, message: String?, status: Int) {
            LogUtils.dTag(tag, "$message")
            // A payload without cmd or an integer status makes getString or getInt throw
            // JSONException.
            if (!message.isNullOrBlank()) {
                val jsonObject = JSONObject(message)
                val cmd = jsonObject.getString("cmd")
                // This shadows the transport status, so the listener gets the status from the JSON
                // body instead.
                val status = jsonObject.getInt("status")
                reportChangedListener.onReportChanged(cmd, status)
            }
        }
    }
}
