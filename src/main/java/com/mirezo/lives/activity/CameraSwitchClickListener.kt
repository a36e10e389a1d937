package com.mirezo.lives.activity

import android.view.View
import kotlinx.android.synthetic.main.activity_live_push.*

class CameraSwitchClickListener(private val activity: LivePushPortraitActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // While the front camera is in use the flash is turned off and its button disabled.
        activity.frontCamera = !activity.frontCamera
        activity.pusher.switchCamera()
        activity.config.setFrontCamera(activity.frontCamera)
        if (activity.frontCamera) {
            activity.setFlashLight(false)
        }
        activity.ib_flash_light.isEnabled = !activity.frontCamera
    }
}
