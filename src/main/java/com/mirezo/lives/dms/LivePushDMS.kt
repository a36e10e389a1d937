/*
 * Keeps one MQTT connection for a live push session and hands its messages to a
 * LivePushSubscriber. initDMS fills the lateinit credentials and manager, then connects, retrying
 * every 3.5 seconds while running is true; closeDMS ends the session. Messages on the source-info
 * topic carry a tally status and the current list of comment topics, which is diffed against
 * dmsTopics to subscribe or unsubscribe. Messages on any other topic are parsed as comments.
 */
package com.mirezo.lives.dms

import android.app.Application
import com.blankj.utilcode.util.LogUtils
import com.mirezo.dms.MqttConfig
import com.mirezo.dms.MqttManager
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.gson
import com.mirezo.lives.net.response.Comment
import com.mirezo.lives.utils.TallyColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import kotlin.jvm.Volatile

object LivePushDMS {

    private val TAG = LivePushDMS::class.java.simpleName

    private lateinit var livePushSubscriber: LivePushSubscriber
    /**
     * Comment topics currently followed, as last reported on the source-info topic; used to tell
     * which topics are new and which were dropped.
     */
    private val dmsTopics = ArrayList<String>()
    private lateinit var mqttManager: MqttManager
    private lateinit var sourceInfoChangeTopic: String

    private lateinit var clientId: String
    private lateinit var publishKey: String
    private lateinit var subscribeKey: String

    /**
     * Volatile so the retry coroutine on the IO dispatcher sees a change made by closeDMS on
     * another thread.
     */
    @Volatile
    var running = false
        private set

    fun closeDMS() {
        // Returns early when the session was never started or is already closed, so the lateinit
        // mqttManager is not touched before initDMS.
        if (!running) {
            return
        }
        mqttManager.close()
        dmsTopics.clear()
        LogUtils.dTag(TAG, "DMS关闭")
        running = false
    }

    fun initDMS(application: Application, livePushSubscriber: LivePushSubscriber) {
        running = true
        this.livePushSubscriber = livePushSubscriber

        clientId = UserInfoHolder.userInfo!!.info.phone
        publishKey = UserInfoHolder.userInfo!!.info.pub_key
        subscribeKey = UserInfoHolder.userInfo!!.info.sub_key
        sourceInfoChangeTopic = UserInfoHolder.userInfo!!.info.sourceInfoChangeTopic

        val mqttConfig = MqttConfig().create()
        mqttConfig.setBaseUrl("tcp://mqttdms.aodianyun.com:1883")
            .setUserName(publishKey)
            .setPassword(subscribeKey)
            .setClientId(clientId)
            .setDebug(false)
        mqttManager = MqttManager.getInstance()
        // The callback given to init subscribes only to the source-info topic; comment topics are
        // learned later from that topic's messages.
        mqttManager.init(application, mqttConfig) {
            subscribeTopic(sourceInfoChangeTopic)
        }

        LogUtils.dTag(TAG, "DMS开始连接")
        connectDMS()
    }

    private fun connectDMS() {
        mqttManager.connect {
            onConnectFailed { throwable ->
                LogUtils.eTag(TAG, "DMS连接失败 " + throwable?.message)

                // Each failure launches a new coroutine that waits 3.5 seconds, then reconnects
                // only if closeDMS has not run and no connection came up in the meantime.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(3500)
                    if (running && !mqttManager.isConnected()) { //连接失败3.5秒后重连, 已关闭则不再重连
                        connectDMS()
                    }
                }
            }
        }
    }

    fun subscribeTopic(topic: String) {
        // Does nothing when not connected, so a topic requested while offline is not subscribed.
        if (mqttManager.isConnected()) {
            mqttManager.subscribe(topic) {
                onSubscriberSuccess { LogUtils.dTag(TAG, "${topic}话题关注成功") }
                onSubscriberFailed { LogUtils.dTag(TAG, "${topic}话题关注失败 " + it?.message) }
                onMessageArrived { messageTopic, message, _ ->
                    if (!message.isNullOrBlank()) {
                        try {
                            // Every message must be a JSON object, even on comment topics;
                            // otherwise the JSONException is caught below and the message is only
                            // logged.
                            val jsonObject = JSONObject(message)
                            if (messageTopic == sourceInfoChangeTopic) {
                                // A missing tallyStatus throws and skips the topic update for this
                                // message; values outside 0 to 2 give null and no callback.
                                val tallyColor = when (jsonObject.getInt("tallyStatus")) {
                                    0 -> TallyColor.GRAY
                                    1 -> TallyColor.GREEN
                                    2 -> TallyColor.RED
                                    else -> null
                                }
                                tallyColor?.let { livePushSubscriber.onTallyChanged(it) }

                                val newDmsTopics = jsonObject.getJSONArray("dmsTopic")
                                // Example: with dmsTopics [a, b] and dmsTopic [b, c], this loop
                                // adds and subscribes c, and the loop below removes and
                                // unsubscribes a, leaving [b, c].
                                for (index in 0 until newDmsTopics.length()) {
                                    val item = newDmsTopics.getString(index)
                                    if (!dmsTopics.contains(item)) {
                                        dmsTopics.add(item)
                                        subscribeTopic(item)
                                    }
                                }
                                // Iterates over a copy so removing from dmsTopics inside the loop
                                // is allowed.
                                dmsTopics.toList().forEach { oldDmsTopic ->
                                    val oldDmsTopicExists = (0 until newDmsTopics.length()).any { index ->
                                        newDmsTopics.getString(index) == oldDmsTopic
                                    }
                                    if (!oldDmsTopicExists) { //dms更新之后需要解除关注旧的话题
                                        dmsTopics.remove(oldDmsTopic)
                                        if (mqttManager.isConnected()) {
                                            mqttManager.unsubscribe(oldDmsTopic)
                                        }
                                    }
                                }
                            } else {
                                try {
                                    // Gson failures are caught here and only logged; item types
                                    // other than 1 and 5 are dropped.
                                    val comment = gson.fromJson(message, Comment::class.java)
                                    // 1: text comment, 5: image comment
                                    if (comment.itemType == 1 || comment.itemType == 5) {
                                        livePushSubscriber.onCommentReceived(comment)
                                    }
                                } catch (e: Exception) {
                                    LogUtils.eTag(TAG, e.toString())
                                }
                            }
                        } catch (e: JSONException) {
                            LogUtils.eTag(LivePushDMS::class.java.simpleName, e.toString())
                        }
                        LogUtils.dTag(TAG, message)
                    }
                }
            }
        }
    }
}
