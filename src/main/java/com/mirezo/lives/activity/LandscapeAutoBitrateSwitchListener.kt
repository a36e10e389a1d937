/*
 * Handles the auto-bitrate switch on the landscape push page by storing the choice in the shared
 * pushConfig, updating the bitrate label and re-applying the config to the pusher.
 */
package com.mirezo.lives.activity

import android.widget.CompoundButton
import android.widget.TextView
import com.mirezo.lives.R

//直播推流页面: 自动码率开关的状态监听器
internal class LandscapeAutoBitrateSwitchListener(
    private val activity: LivePushLandscapeActivity
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        activity.pushConfig.setAutoAdjustBitrate(isChecked)
        if (isChecked) activity.findViewById<TextView>(R.id.tv_bitrate).text = "自适应中"
        else {
            activity.findViewById<TextView>(R.id.tv_bitrate).text =
                "${LivePushLandscapeActivity.computeBitrate(activity)}kbps"
            // In manual mode, the bitrate written to the config comes from computeBitrate, the
            // same source as the label.
            activity.pushConfig.setVideoBitrate(LivePushLandscapeActivity.computeBitrate(activity))
        }
        activity.pusher.setConfig(activity.pushConfig)
        // While a push is live, isResumePending is set and the stream is paused right after the
        // new config is applied.
        if (activity.pusher.isPushing) {
            activity.isResumePending = true
            LivePushLandscapeActivity.pauseLiveStream(activity)
        }
    }
}
