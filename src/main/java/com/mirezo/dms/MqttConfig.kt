/*
 * Holds MQTT connection settings that keep their defaults until changed through chainable setters,
 * each returning this same instance; create() also returns that instance rather than a copy.
 */
package com.mirezo.dms

class MqttConfig {
    var userName = "admin"
        private set
    var password = "password"
        private set
    var baseUrl = "tcp://iot.eclipse.org:1883"
        private set
    var clientId = "MqttAndroidClient"
        private set

    fun setUserName(userName: String): MqttConfig {
        this.userName = userName
        return this
    }

    fun setPassword(password: String): MqttConfig {
        this.password = password
        return this
    }

    fun setBaseUrl(baseUrl: String): MqttConfig {
        this.baseUrl = baseUrl
        return this
    }

    fun setClientId(clientId: String): MqttConfig {
        this.clientId = clientId
        return this
    }

    /**
     * Unlike the other setters, this returns nothing and changes MqttLogger rather than this
     * object.
     */
    fun setDebug(isDebug: Boolean) {
        MqttLogger.setDebug(isDebug)
    }

    fun create(): MqttConfig {
        return this
    }
}
