/*
 * Passes each connection state change directly to the activity's reconnect-state update.
 */
package com.mirezo.lcps.activity

class ReconnectStateListener(private val activity: LcpsPlayActivity) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        LcpsPlayActivity.updateReconnectState(activity, connected)
    }
}
