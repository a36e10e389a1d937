/*
 * Handles the bitrate seek bar on the landscape push page. The label follows the thumb while
 * dragging, and the chosen bitrate is applied only when the touch ends.
 */
package com.mirezo.lives.activity

import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.mirezo.library.utils.SimpleSeekBarChangeListener
import com.mirezo.lives.R

//直播推流页面: 码率"SeekBar"的滑动拖动监听器
internal class LandscapeBitrateSeekListener(
    private val activity: LivePushLandscapeActivity
) : SimpleSeekBarChangeListener() {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The drag preview maps progress linearly, so progress 50 gives 50*10+1000 = 1500kbps.
        activity.findViewById<TextView>(R.id.tv_bitrate).text = "${progress * 10 + 1000}kbps"
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        activity.findViewById<TextView>(R.id.tv_bitrate).text =
            "${LivePushLandscapeActivity.computeBitrate(activity)}kbps"
        // If auto bitrate was on, unchecking the switch leaves the update to the switch's change
        // listener. Otherwise the same store, apply and pause steps run here.
        if (activity.findViewById<SwitchCompat>(R.id.swt_auto_bitrate).isChecked) activity.findViewById<SwitchCompat>(
            R.id.swt_auto_bitrate
        ).isChecked = false
        else {
            activity.pushConfig.setVideoBitrate(LivePushLandscapeActivity.computeBitrate(activity))
            activity.pusher.setConfig(activity.pushConfig)
            if (activity.pusher.isPushing) {
                activity.isResumePending = true
                LivePushLandscapeActivity.pauseLiveStream(activity)
            }
        }
    }
}
