/*
 * Handles the camera-switch tap on the landscape push page: it flips frontCamera, asks the pusher
 * to switch and writes the new side into the push config, and the flash button's enabled state
 * follows the camera.
 */
package com.mirezo.lives.activity

import android.view.View
import android.widget.ImageButton
import com.mirezo.lives.R

//直播推流页面: 切换前后摄的点击监听器
internal class LandscapeCameraSwitchClickListener(
    private val activity: LivePushLandscapeActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // While the front camera is in use, the flash is turned off and its button is disabled.
        activity.frontCamera = !activity.frontCamera
        // The flag is flipped before switchCamera, so every later line here reads the new camera.
        activity.pusher.switchCamera()
        activity.pushConfig.setFrontCamera(activity.frontCamera)  //同步更改配置
        if (activity.frontCamera) activity.setFlashLight(false)   //如果是前置摄像头的话, 关闭闪光灯
        activity.findViewById<ImageButton>(R.id.ib_flash_light).isEnabled = !activity.frontCamera
    }
}
