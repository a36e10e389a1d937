/*
 * Runs MqttManager against a real mosquitto broker, started as a child process on a port picked at
 * construction, so connect, subscribe, delivery, loss, reconnect and unsubscribe all go over an
 * actual socket. Each test feeds its callbacks into blocking queues and polls them with timeouts,
 * so both the order of events and the absence of one can be checked. tearDown closes the shared
 * manager, stops the broker and clears the server property; that cleanup is needed because every
 * test reuses the same manager instance.
 */
package com.mirezo.message

import com.mirezo.dms.MqttConfig
import com.mirezo.dms.MqttManager
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The message bus against a real broker (Debian's mosquitto on a free port of this machine). */
@RunWith(RobolectricTestRunner::class)
class MqttManagerTest {
    /**
     * Binds port 0 so the system picks an unused port, closes the socket at once and keeps only
     * the number for the broker and client URLs.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private var broker: Process? = null

    private fun startBroker() {
        // Broker output is merged and discarded, so no pipe is left unread for the child to write
        // into.
        broker = ProcessBuilder("mosquitto", "-p", "$port").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 10_000
        // start() returns before mosquitto listens, so this polls every 50 ms until a TCP connect
        // succeeds; after 10 s check throws IllegalStateException with this message.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "mosquitto did not start" }
            Thread.sleep(50)
        }
    }

    private fun stopBroker() {
        broker?.destroy()
        // waitFor blocks until the process has exited, so the port is free again before
        // startBroker reuses it.
        broker?.waitFor()
    }

    /** A platform around the app publishing one message. */
    private fun publish(topic: String, text: String) {
        // Uses a client id apart from the app's, so the broker treats it as another session; QoS 1
        // and not retained, so only subscribers present at publish time get the message.
        MqttClient("tcp://127.0.0.1:$port", "platform", MemoryPersistence()).apply {
            connect()
            publish(topic, text.toByteArray(), 1, false)
            disconnect()
            close()
        }
    }

    @After
    fun tearDown() {
        // The manager is one shared instance, so it is closed before the broker goes away and
        // before the next test uses it again.
        MqttManager.instance.close()
        stopBroker()
        System.clearProperty("mirezo.server")
    }

    @Test
    fun eachTopicReachesOnlyItsHandlerAndSubscriptionsComeBackAfterReconnect() {
        startBroker()
        // The code's broker host goes to this machine through the address setting; the port stays.
        System.setProperty("mirezo.server", "http://127.0.0.1:1")
        val events = LinkedBlockingQueue<String>()
        val messages = LinkedBlockingQueue<String>()
        val manager = MqttManager.getInstance()
        val config = MqttConfig().setBaseUrl("tcp://mqttdms.aodianyun.com:$port")
            .setUserName("pub").setPassword("sub").setClientId("13800000000").create()
        // Subscriptions are made in the init block rather than after connect; the test expects
        // them to be reported as subscribed both after the first connect and again after the
        // reconnect below.
        manager.init(RuntimeEnvironment.getApplication(), config) {
            for (topic in listOf("comments", "tally")) {
                manager.subscribe(topic) {
                    onSubscriberSuccess { events.add("subscribed $topic") }
                    onMessageArrived { messageTopic, payload, _ -> messages.add("$topic <- $messageTopic:$payload") }
                }
            }
        }
        manager.connect {
            onConnectSuccess { events.add("connected") }
            onConnectionLost { events.add("lost") }
            onReconnectSuccess { events.add("reconnected") }
        }
        assertEquals("connected", events.poll(10, TimeUnit.SECONDS))
        // The two subscription acknowledgements may come in either order, so they are compared as
        // a set.
        assertEquals(setOf("subscribed comments", "subscribed tally"), setOf(events.poll(5, TimeUnit.SECONDS), events.poll(5, TimeUnit.SECONDS)))
        assertEquals(true, manager.isConnected())

        publish("comments", "hello")
        publish("tally", "red")
        assertEquals(
            setOf("comments <- comments:hello", "tally <- tally:red"),
            setOf(messages.poll(5, TimeUnit.SECONDS), messages.poll(5, TimeUnit.SECONDS))
        )
        // A further 300 ms with nothing arriving shows that each message reached only its own
        // topic's handler.
        assertNull(messages.poll(300, TimeUnit.MILLISECONDS))

        // Killing the broker must raise onConnectionLost; restarting it on the same port must then
        // raise onReconnectSuccess within 20 s and resubscribe both topics.
        stopBroker()
        assertEquals("lost", events.poll(10, TimeUnit.SECONDS))
        startBroker()
        assertEquals("reconnected", events.poll(20, TimeUnit.SECONDS))
        assertEquals(setOf("subscribed comments", "subscribed tally"), setOf(events.poll(5, TimeUnit.SECONDS), events.poll(5, TimeUnit.SECONDS)))
        publish("tally", "green")
        assertEquals("tally <- tally:green", messages.poll(5, TimeUnit.SECONDS))

        // After unsubscribe, a publish on tally must produce no message within 500 ms, while the
        // comments handler is left in place.
        manager.unsubscribe("tally")
        publish("tally", "gray")
        assertNull(messages.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun aConnectWithNoBrokerReportsTheFailure() {
        System.setProperty("mirezo.server", "http://127.0.0.1:1")
        val failures = LinkedBlockingQueue<Throwable>()
        val manager = MqttManager.instance
        // No broker is started in this test, so nothing listens on the port and the connect has to
        // fail.
        manager.init(RuntimeEnvironment.getApplication(), MqttConfig().setBaseUrl("tcp://mqttdms.aodianyun.com:$port")) {}
        manager.connect { onConnectFailed { failures.add(it) } }
        // Same as a not-null check: some Throwable must reach onConnectFailed within 10 s.
        assertEquals(false, failures.poll(10, TimeUnit.SECONDS) == null)
        assertEquals(false, manager.isConnected())
    }
}
