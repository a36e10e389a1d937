/*
 * Turns the microphone on or off on each click, passing setMicrophoneEnabled the opposite of the
 * current audioEnabled flag.
 */
package com.mirezo.lcps.activity

import android.view.View

import com.mirezo.library.utils.ClickUtils

/**
 * 切换麦克风
 */
class MicrophoneClickListener(private val activity: LcpsPlayActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Rapid repeat clicks, as judged by isFastClick(500), only show a toast.
        if (ClickUtils.isFastClick(500)) {
            activity.showErrorToast("您的手速太快了")
            return
        }
        activity.setMicrophoneEnabled(!activity.audioEnabled)
    }
}
