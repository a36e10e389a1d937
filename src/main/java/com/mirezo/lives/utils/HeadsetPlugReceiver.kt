/*
 * Turns wired and Bluetooth headset broadcasts into calls to one listener with two flags: whether
 * a headset is now present and whether it is a Bluetooth one.
 */
package com.mirezo.lives.utils

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Tells [listener] when a wired headset is plugged in or out (ACTION_HEADSET_PLUG, extra "state")
 * and when a Bluetooth headset connects or disconnects.
 */
class HeadsetPlugReceiver(private val listener: HeadsetPlugListener) : BroadcastReceiver() {

    interface HeadsetPlugListener {
        fun onHeadsetPlug(isPlugged: Boolean, isBluetooth: Boolean)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Wired changes are reported only when the intent carries state; 1 means plugged, and
            // any other value means unplugged.
            Intent.ACTION_HEADSET_PLUG -> if (intent.hasExtra("state"))
                listener.onHeadsetPlug(intent.getIntExtra("state", 0) == 1, false)
            // A missing EXTRA_STATE defaults to -1 and matches neither branch, and the in-between
            // connecting and disconnecting states are ignored too.
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> when (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)) {
                BluetoothProfile.STATE_CONNECTED -> listener.onHeadsetPlug(true, true)
                BluetoothProfile.STATE_DISCONNECTED -> listener.onHeadsetPlug(false, true)
            }
        }
    }
}
