/*
 * Passes a connection flag to the activity inverted: false becomes updateReconnectState(true), and
 * true becomes updateReconnectState(false).
 */
package com.mirezo.lcps.activity

class PullIceConnectedListener(private val activity: LcpsPlayActivity) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        // The flag means connected, the activity's reconnect state takes a lost connection.
        activity.updateReconnectState(!connected)
    }
}
