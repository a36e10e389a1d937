package com.mirezo.lives.activity

import android.widget.TextView
import com.mirezo.lives.R
import kotlin.jvm.internal.Ref

class LivePushLandscapeActivityUpdateTime(
    private val activity: LivePushPortraitActivity,
    private val hours: Int,
    private val minutes: Int,
    private val seconds: Ref.IntRef
) : Runnable {
    /**
     * Seconds is read when this runs, hours and minutes when it was built; 1, 5, 9 shows 01:05:09.
     */
    override fun run() {
        (activity.getView(R.id.tv_tally) as TextView).text =
            String.format("%02d:%02d:%02d", hours, minutes, seconds.element)
    }
}
