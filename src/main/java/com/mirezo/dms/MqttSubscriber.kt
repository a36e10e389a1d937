/*
 * Stores callbacks for connection, delivery, message and subscription events so that another
 * component can raise them later. Each on-method keeps exactly one handler in the matching
 * nullable property, and a property stays null until its handler is registered, so any code that
 * reads it must check for null first.
 */
package com.mirezo.dms

/**
 * The class is open, so subclasses can add behaviour on top of the stored callbacks.
 */
open class MqttSubscriber : IMqttSubscriber {

    var connectFailed: ((exception: Throwable) -> Unit)? = null
    var connectLost: ((exception: Throwable) -> Unit)? = null
    var connectSuccess: (() -> Unit)? = null
    var deliveryComplete: ((String) -> Unit)? = null
    /**
     * The payload arrives already as a String, with the topic and the QoS level next to it.
     */
    var messageArrived: ((topic: String, payload: String, qos: Int) -> Unit)? = null
    var reconnectSuccess: (() -> Unit)? = null
    var subscriberFailed: ((exception: Throwable) -> Unit)? = null
    var subscriberSuccess: (() -> Unit)? = null

    /**
     * Calling a registration method a second time replaces the earlier handler, because only the
     * latest one is kept.
     */
    override fun onConnectFailed(connectFailed: (exception: Throwable) -> Unit) {
        this@MqttSubscriber.connectFailed = connectFailed
    }

    override fun onConnectSuccess(connectSuccess: () -> Unit) {
        this@MqttSubscriber.connectSuccess = connectSuccess
    }

    override fun onConnectionLost(connectLost: (exception: Throwable) -> Unit) {
        this@MqttSubscriber.connectLost = connectLost
    }

    override fun onDeliveryComplete(deliveryComplete: (String) -> Unit) {
        this@MqttSubscriber.deliveryComplete = deliveryComplete
    }

    override fun onMessageArrived(messageArrived: (topic: String, payload: String, qos: Int) -> Unit) {
        this@MqttSubscriber.messageArrived = messageArrived
    }

    override fun onReconnectSuccess(reconnectSuccess: () -> Unit) {
        this@MqttSubscriber.reconnectSuccess = reconnectSuccess
    }

    override fun onSubscriberFailed(subscriberFailed: (exception: Throwable) -> Unit) {
        this@MqttSubscriber.subscriberFailed = subscriberFailed
    }

    override fun onSubscriberSuccess(subscriberSuccess: () -> Unit) {
        this@MqttSubscriber.subscriberSuccess = subscriberSuccess
    }
}
