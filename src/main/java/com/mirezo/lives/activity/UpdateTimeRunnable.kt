/*
 * Writes an elapsed time into tv_tally as hh:mm:ss when run. The three values are fixed at
 * construction, so each new time needs a new instance.
 */
package com.mirezo.lives.activity

import android.widget.TextView
import com.mirezo.lives.R

class UpdateTimeRunnable(
    private val activity: LivePushPortraitActivity,
    private val hours: Int,
    private val minutes: Int,
    private val seconds: Int
) : Runnable {
    /**
     * For example, 1, 5, 9 shows 01:05:09.
     */
    override fun run() {
        (activity.getView(R.id.tv_tally) as TextView).text =
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }
}
