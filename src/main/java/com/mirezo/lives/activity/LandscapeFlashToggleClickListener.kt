/*
 * Toggles the flash on the landscape push page, reading and writing the on/off state through the
 * activity.
 */
package com.mirezo.lives.activity

import android.view.View

//直播推流页面: 开关闪光灯的点击监听器
internal class LandscapeFlashToggleClickListener(
    private val activity: LivePushLandscapeActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Passes the opposite of isFlashOn, so each click flips the flash.
        activity.setFlashLight(!activity.isFlashOn)
    }
}
