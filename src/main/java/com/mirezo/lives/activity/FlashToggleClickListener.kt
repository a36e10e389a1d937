/*
 * Toggles the flash by passing the inverse of activity.flashOn to setFlashLight.
 */
package com.mirezo.lives.activity

import android.view.View

class FlashToggleClickListener(private val activity: LivePushPortraitActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        activity.setFlashLight(!activity.flashOn)
    }
}
