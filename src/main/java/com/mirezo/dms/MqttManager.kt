/*
 * Keeps one lazily created MqttAsyncClient behind a singleton, together with a map from topic
 * filter to subscriber callbacks. Calls must come in order: init first, then connect, and
 * subscribe only once connect has created the client, because subscribe uses the client directly.
 * The subscriber passed to connect gets connection events, while each incoming message goes to
 * every stored subscriber whose filter matches its topic. init calls close, so initialising again
 * starts with no client and no subscribers.
 */
package com.mirezo.dms

import android.app.Application
import com.mirezo.library.net.ServerAddress
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.MqttTopic
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.concurrent.ConcurrentHashMap

/**
 * The one MQTT connection the app's live-update parts share (Eclipse Paho). Each subscribed topic
 * has its own MqttSubscriber, which gets only that topic's messages; onConnected runs after every
 * successful connect and automatic reconnect, so the caller's subscriptions come back.
 */
class MqttManager private constructor() {

    private var config: MqttConfig? = null
    private var onConnected: (() -> Unit)? = null
    private var client: MqttAsyncClient? = null
    /**
     * Keyed by topic filter, so subscribing again to the same filter replaces its callbacks. The
     * map is concurrent because Paho delivers messages on its own thread while callers change the
     * map.
     */
    private val subscribers = ConcurrentHashMap<String, MqttSubscriber>()

    /** Replaces any earlier connection and its subscriptions with [config]. */
    fun init(app: Application, config: MqttConfig, onConnected: () -> Unit) {
        // The old client and its subscribers are torn down before the new config is stored.
        close()
        this.config = config
        this.onConnected = onConnected
    }

    fun connect(block: MqttSubscriber.() -> Unit) {
        val subscriber = MqttSubscriber().apply(block)
        try {
            // Errors here, or while the client is built, are not thrown to the caller; the catch
            // below hands them to connectFailed.
            val config = config ?: throw IllegalStateException("MqttManager.init was not called")
            // An existing client is reused. The configured URL goes through ServerAddress.rewrite
            // before use, and MemoryPersistence keeps in-flight messages in memory only.
            val client = client ?: MqttAsyncClient(
                ServerAddress.rewrite(config.baseUrl), config.clientId, MemoryPersistence()
            ).also { client = it }
            client.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    MqttLogger.d("connected to $serverURI, reconnect = $reconnect")
                    if (reconnect) subscriber.reconnectSuccess?.invoke() else subscriber.connectSuccess?.invoke()
                    onConnected?.invoke()
                }

                override fun connectionLost(cause: Throwable) {
                    MqttLogger.d("connection lost: $cause")
                    subscriber.connectLost?.invoke(cause)
                }

                override fun messageArrived(topic: String, message: MqttMessage) {
                    MqttLogger.d("$topic: $message")
                    // MqttTopic.isMatched applies wildcards, so a subscriber stored under a/#
                    // receives a message on a/b. The payload is decoded as UTF-8.
                    subscribers.filterKeys { MqttTopic.isMatched(it, topic) }.values.forEach {
                        it.messageArrived?.invoke(topic, String(message.payload), message.qos)
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    // A delivery token can carry several topics, and the callback runs once for
                    // each of them.
                    token?.topics?.forEach { subscriber.deliveryComplete?.invoke(it) }
                }
            })
            val options = MqttConnectOptions().apply {
                userName = config.userName
                password = config.password.toCharArray()
                isAutomaticReconnect = true
                // With a clean session the broker keeps no subscriptions across connects, which is
                // why onConnected runs again after each reconnect.
                isCleanSession = true
            }
            client.connect(options, null, object : IMqttActionListener {
                // Nothing is done here because connectComplete reports success.
                override fun onSuccess(asyncActionToken: IMqttToken?) {}

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable) {
                    subscriber.connectFailed?.invoke(exception)
                }
            })
        } catch (e: Exception) {
            subscriber.connectFailed?.invoke(e)
        }
    }

    fun isConnected(): Boolean = client?.isConnected == true

    fun subscribe(topic: String, block: MqttSubscriber.() -> Unit) {
        val subscriber = MqttSubscriber().apply(block)
        // The subscriber is stored before the request, so it stays in the map even if the
        // subscribe fails.
        subscribers[topic] = subscriber
        try {
            // QoS 1 is at-least-once delivery, so the same message can arrive more than once.
            client!!.subscribe(topic, 1, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    subscriber.subscriberSuccess?.invoke()
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable) {
                    subscriber.subscriberFailed?.invoke(exception)
                }
            })
        } catch (e: Exception) {
            subscriber.subscriberFailed?.invoke(e)
        }
    }

    fun unsubscribe(topic: String) {
        // Removing the entry first stops messages reaching it, even if the broker call then fails.
        subscribers.remove(topic)
        try {
            client?.unsubscribe(topic)
        } catch (e: Exception) {
            MqttLogger.d("unsubscribe $topic: $e")
        }
    }

    /** Disconnects and releases the client; a later init and connect start afresh. */
    fun close() {
        val client = client ?: return
        // The field is cleared before disconnecting, so isConnected reports false at once and the
        // next connect builds a new client.
        this.client = null
        subscribers.clear()
        try {
            // Uses no quiesce time and waits up to one second; failures are logged and do not stop
            // the close.
            client.disconnectForcibly(0, 1000)
        } catch (e: Exception) {
            MqttLogger.d("disconnect: $e")
        }
        try {
            client.close()
        } catch (e: Exception) {
            MqttLogger.d("close: $e")
        }
    }

    companion object {
        val instance: MqttManager by lazy { MqttManager() }

        @JvmName("obtainInstance")
        fun getInstance(): MqttManager = instance
    }
}
