/*
 * Toggles microphone mute by flipping activity.muted, swapping the microphone icon to match, and
 * passing the new state to the pusher's setMute.
 */
package com.mirezo.lives.activity

import android.view.View
import androidx.core.content.ContextCompat
import com.mirezo.lives.R
import kotlinx.android.synthetic.main.activity_live_push.*

class VoiceMuteClickListener(private val activity: LivePushPortraitActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.muted = !activity.muted
        activity.ib_voice.setImageDrawable(
            ContextCompat.getDrawable(
                activity,
                if (activity.muted) R.drawable.ic_microphone_down else R.drawable.ic_microphone_up
            )
        )
        activity.pusher.setMute(activity.muted)
    }
}
