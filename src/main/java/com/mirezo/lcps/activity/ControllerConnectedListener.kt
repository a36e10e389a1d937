/*
 * Passes each controller connection change, unchanged, to the activity's reconnect-state update.
 */
package com.mirezo.lcps.activity

class ControllerConnectedListener(private val configurer: ControllerEventConfigurer) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        LcpsPlayActivity.updateReconnectState(configurer.activity, connected)
    }
}
