package com.mirezo.dms

/**
 * Every method has an empty default body, so implementers override only the events they need. Each
 * one takes a listener lambda, not the event data.
 */
interface IMqttSubscriber {
    /**
     * 监听 初次连接成功
     */
    fun onConnectSuccess(listener: () -> Unit) {
    }

    /**
     * 监听 初次连接失败
     */
    fun onConnectFailed(listener: (Throwable) -> Unit) {
    }

    /**
     * 监听 初次连接之后，发生了连接中断
     */
    fun onConnectionLost(listener: (Throwable) -> Unit) {
    }

    /**
     * 监听 重新连接成功
     */
    fun onReconnectSuccess(listener: () -> Unit) {
    }

    /**
     * 监听 订阅成功
     */
    fun onSubscriberSuccess(listener: () -> Unit) {
    }

    /**
     * 监听 订阅失败
     */
    fun onSubscriberFailed(listener: (Throwable) -> Unit) {
    }

    /**
     * 接收 消息
     */
    fun onMessageArrived(listener: (String, String, Int) -> Unit) {
    }

    /**
     * 接收 消息 已消费
     */
    fun onDeliveryComplete(listener: (String) -> Unit) {
    }
}
