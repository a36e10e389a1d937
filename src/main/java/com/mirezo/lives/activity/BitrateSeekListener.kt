/*
 * Shows a bitrate label while the seek bar is dragged and applies the chosen bitrate to the pusher
 * config when dragging stops.
 */
package com.mirezo.lives.activity

import android.widget.SeekBar
import com.mirezo.library.utils.SimpleSeekBarChangeListener
import kotlinx.android.synthetic.main.activity_live_push.*

class BitrateSeekListener(private val activity: LivePushPortraitActivity) :
    SimpleSeekBarChangeListener() {
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The label maps progress linearly, e.g. progress 50 shows 50*10+1000 = 1500kbps.
        activity.tv_bitrate.text = "${progress * 10 + 1000}kbps"
    }

    override fun onStopTrackingTouch(bar: SeekBar?) {
        activity.tv_bitrate.text = "${LivePushPortraitActivity.getBitrate(activity)}kbps"
        // If auto bitrate was on, it is only switched off here and the method returns before the
        // config changes.
        if (activity.swt_auto_bitrate.isChecked) {
            activity.swt_auto_bitrate.isChecked = false
            return
        }
        activity.config.setVideoBitrate(LivePushPortraitActivity.getBitrate(activity))
        activity.pusher.config = activity.config
        if (activity.pusher.isPushing) {
            // While pushing, the push is paused with resumePending set.
            activity.resumePending = true
            LivePushPortraitActivity.pausePush(activity)
        }
    }
}
