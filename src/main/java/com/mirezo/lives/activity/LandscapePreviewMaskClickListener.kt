/*
 * Pauses or resumes the picture on the landscape push page. One tap flips isPushPaused, and then
 * the ib_screen icon, the black view_mask overlay and, while pushing, the pusher itself follow the
 * new flag. Each view is looked up again with findViewById on every tap.
 */
package com.mirezo.lives.activity

import android.view.View
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.mirezo.library.utils.ClickUtils
import com.mirezo.lives.R

//直播推流页面: 暂停画面的点击监听器
internal class LandscapePreviewMaskClickListener(
    private val activity: LivePushLandscapeActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The flag flips even when not pushing. The icon and mask follow it, and the pusher is
        // paused or resumed only while pushing.
        activity.isPushPaused = !activity.isPushPaused
        // ic_camera_down marks the paused state and ic_camera_up the live one.
        activity.findViewById<ImageButton>(R.id.ib_screen).setImageDrawable(
            ContextCompat.getDrawable(
                activity,
                if (activity.isPushPaused) R.drawable.ic_camera_down else R.drawable.ic_camera_up
            )
        )
        //暂停时显示黑色蒙版
        activity.findViewById<View>(R.id.view_mask).visibility =
            if (activity.isPushPaused) View.VISIBLE else View.GONE
        // The mask colour is reset to transparent on resume, although the mask is also hidden.
        activity.findViewById<View>(R.id.view_mask)
            .setBackgroundColor(activity.getColor(if (activity.isPushPaused) R.color.black_mask else R.color.transparent))
        //推流中时同步暂停或恢复推流
        if (activity.pusher.isPushing) if (activity.isPushPaused) activity.pusher.pausePusher() else activity.pusher.resumePusher()
        // Stamps ClickUtils.lastClickTime with this click's time.
        ClickUtils.lastClickTime = System.currentTimeMillis()
    }
}
