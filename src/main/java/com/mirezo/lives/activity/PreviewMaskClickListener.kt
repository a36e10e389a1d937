package com.mirezo.lives.activity

import android.view.View
import androidx.core.content.ContextCompat
import com.mirezo.library.utils.ClickUtils
import com.mirezo.lives.R
import kotlinx.android.synthetic.main.activity_live_push.*

class PreviewMaskClickListener(private val activity: LivePushPortraitActivity) : View.OnClickListener {
    // Only the paused flag and UI change when not pushing; the pusher is paused or resumed only
    // while isPushing is true.
    override fun onClick(v: View) {
        // Toggles a paused state that swaps the camera button icon and shows a dark mask over the
        // preview while paused, hiding it otherwise.
        activity.paused = !activity.paused
        activity.ib_screen.setImageDrawable(
            ContextCompat.getDrawable(
                activity,
                if (activity.paused) R.drawable.ic_camera_down else R.drawable.ic_camera_up
            )
        )
        activity.view_mask.visibility = if (activity.paused) View.VISIBLE else View.GONE
        // The background color is set even when the mask is hidden, so it is already transparent
        // if shown elsewhere.
        activity.view_mask.setBackgroundColor(
            if (activity.paused) {
                activity.getColor(R.color.black_mask)
            } else {
                activity.getColor(R.color.transparent)
            }
        )
        if (activity.pusher.isPushing) {
            if (activity.paused) {
                activity.pusher.pausePusher()
            } else {
                activity.pusher.resumePusher()
            }
        }
        // Sets the shared ClickUtils.lastClickTime to this click's time.
        ClickUtils.lastClickTime = System.currentTimeMillis()
    }
}
