/*
 * Handles the adaptive bitrate switch. It writes the choice into the shared config, updates
 * tv_bitrate, hands the config to the pusher, and, if a push is running, sets resumePending and
 * pauses it. The new setting reaches the stream only through that pause and the later restart.
 */
package com.mirezo.lives.activity

import android.widget.CompoundButton
import android.widget.TextView
import com.mirezo.lives.R

/**
 * see [LivePushPortraitActivity.onCreate]
 * 自适应码率开关，推流中则停止推流并标记待恢复
 *
 */
class PortraitAutoBitrateSwitchListener(private val activity: LivePushPortraitActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // With auto bitrate off, the value from getBitrate is shown, for example "800kbps", and
        // also written into the config.
        activity.config.setAutoAdjustBitrate(isChecked)
        // When adaptive is switched on, any fixed bitrate already in the config is left as it was.
        if (isChecked) activity.findViewById<TextView>(R.id.tv_bitrate).text = "自适应中"
        else {
            activity.findViewById<TextView>(R.id.tv_bitrate).text = StringBuilder()
                .append(LivePushPortraitActivity.getBitrate(activity)).append("kbps").toString()
            activity.config.setVideoBitrate(LivePushPortraitActivity.getBitrate(activity))
        }
        activity.pusher.setConfig(activity.config)
        // A running push is paused and flagged resumePending after the new config has been passed
        // to the pusher.
        if (activity.pusher.isPushing) {
            activity.resumePending = true
            LivePushPortraitActivity.pausePush(activity)
        }
    }
}
