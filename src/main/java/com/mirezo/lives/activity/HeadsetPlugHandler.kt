/*
 * Reacts to headset plug events by logging whether a wired or Bluetooth headset was connected or
 * removed. Only for a Bluetooth headset, and only while the pusher is pushing, it changes
 * pushConfig's volume type and reapplies the whole config to the pusher. Wired headsets only
 * produce the log line.
 */
package com.mirezo.lives.activity

import com.blankj.utilcode.util.LogUtils
import com.mirezo.lives.utils.HeadsetPlugReceiver

@Suppress("CascadeIf")
class HeadsetPlugHandler(private val owner: LivePushLandscapeActivity) :
    HeadsetPlugReceiver.HeadsetPlugListener {
    override fun onHeadsetPlug(isPlugged: Boolean, isBluetooth: Boolean) {
        if (isPlugged) {
            LogUtils.eTag(
                owner.tag,
                "${if (!isBluetooth) "线控" else "蓝牙"}耳机已连接"
            )
            if (isBluetooth && owner.pusher.isPushing) {
                //如果当前直播在推流，切为上麦方式
                owner.pushConfig.setVolumeType(2)
                owner.pusher.setConfig(owner.pushConfig)
            }
        } else {
            LogUtils.eTag(
                owner.tag,
                "${if (!isBluetooth) "线控" else "蓝牙"}耳机已断开"
            )
            if (isBluetooth && owner.pusher.isPushing) {
                //如果当前直播在推流，切为播放方式
                owner.pushConfig.setVolumeType(1)
                owner.pusher.setConfig(owner.pushConfig)
            }
        }
    }
}
