/*
 * Debug output stays off until setDebug(true) is called, and messages go to Logcat under the fixed
 * tag MqttManager.
 */
package com.mirezo.dms

import android.util.Log

/**
 * The debug-log gate of the message bus: MqttManager logs through it only while debug is on.
 */
object MqttLogger {
    private var isDebug = false

    fun setDebug(isDebug: Boolean) {
        this.isDebug = isDebug
    }

    fun d(message: String) {
        if (isDebug) Log.d("MqttManager", message)
    }
}
