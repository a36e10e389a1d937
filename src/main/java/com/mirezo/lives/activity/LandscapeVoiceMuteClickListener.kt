/*
 * Toggles the microphone on the landscape push page. The tap flips isMuted, swaps the ib_voice
 * icon between ic_microphone_down for muted and ic_microphone_up for live, and then hands the flag
 * to the pusher.
 */
package com.mirezo.lives.activity

import android.view.View
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.mirezo.lives.R

//直播推流页面: 静音的点击监听器
internal class LandscapeVoiceMuteClickListener(
    private val activity: LivePushLandscapeActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Flag, icon and setMute all use the same toggled value, so the icon matches the requested
        // mute state.
        activity.isMuted = !activity.isMuted
        activity.findViewById<ImageButton>(R.id.ib_voice)
            .setImageDrawable(
                ContextCompat.getDrawable(
                    activity,
                    if (activity.isMuted) R.drawable.ic_microphone_down else R.drawable.ic_microphone_up
                )
            )
        // setMute runs last, after the flag and the icon have already changed.
        activity.pusher.setMute(activity.isMuted)
    }
}
