/*
 * Opens the bitrate panel on the portrait push page by hiding ll_control_panel and ll_action and
 * showing cl_bitrate_panel in their place; the bitrate settings are not touched here.
 */
package com.mirezo.lives.activity

import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.mirezo.lives.R

/**
 * see [LivePushPortraitActivity.onCreate]
 * 隐藏控制面板和操作栏，显示码率面板
 *
 */
class PortraitBitratePanelOpenListener(private val activity: LivePushPortraitActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // This is the reverse of PortraitBitratePanelCloseListener. Views are toggled only when
        // isShown differs, and isShown is also false while an ancestor is hidden.
        if (activity.findViewById<LinearLayout>(R.id.ll_control_panel).isShown)
            // Hidden views are set to GONE, so they give up their layout space instead of leaving
            // a blank area.
            activity.findViewById<LinearLayout>(R.id.ll_control_panel).visibility = View.GONE

        if (!activity.findViewById<ConstraintLayout>(R.id.cl_bitrate_panel).isShown)
            activity.findViewById<ConstraintLayout>(R.id.cl_bitrate_panel).visibility = View.VISIBLE

        if (activity.findViewById<LinearLayout>(R.id.ll_action).isShown)
            activity.findViewById<LinearLayout>(R.id.ll_action).visibility = View.GONE
    }

}
