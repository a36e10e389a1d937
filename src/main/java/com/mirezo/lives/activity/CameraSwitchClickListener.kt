package com.mirezo.lives.activity

import android.view.View
import kotlinx.android.synthetic.main.activity_live_push.*

class CameraSwitchClickListener(private val activity: LivePushPortraitActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // started mirrors front-camera use; while it is set the flash is turned off and its button
        // disabled.
        activity.started = !activity.started
        activity.pusher.switchCamera()
        activity.config.setFrontCamera(activity.started)
        if (activity.started) {
            activity.setFlashLight(false)
        }
        activity.ib_flash_light.isEnabled = !activity.started
    }
}
