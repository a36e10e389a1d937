package com.mirezo.lives.activity

import com.blankj.utilcode.util.LogUtils
import com.mirezo.lives.utils.HeadsetPlugReceiver

class HeadsetPlugListenerImpl(private val host: HeadsetPlugReceiverHost) : HeadsetPlugReceiver.HeadsetPlugListener {
    override fun onHeadsetPlug(isPlugged: Boolean, isBluetooth: Boolean) {
        if (isPlugged) {
            LogUtils.eTag(host.activity.tag, "${if (!isBluetooth) "线控" else "蓝牙"}耳机已连接")
            // The volume type changes only for a Bluetooth headset, and only while pushing: 2 on
            // connect, 1 on disconnect.
            if (isBluetooth && host.activity.pusher.isPushing) {
                host.activity.config.setVolumeType(2)
                // The edited config is passed to the pusher again.
                host.activity.pusher.setConfig(host.activity.config)
            }
        } else {
            LogUtils.eTag(host.activity.tag, "${if (!isBluetooth) "线控" else "蓝牙"}耳机已断开")
            if (isBluetooth && host.activity.pusher.isPushing) {
                host.activity.config.setVolumeType(1)
                host.activity.pusher.setConfig(host.activity.config)
            }
        }
    }
}

/** The portrait screen whose pusher HeadsetPlugListenerImpl switches. */
class HeadsetPlugReceiverHost(val activity: LivePushPortraitActivity)
