/*
 * Switches the bottom area to the beauty panel by hiding the control panel and action bar and
 * showing the beauty panel. Each change is guarded by isShown, which also reflects whether parent
 * views are visible.
 */
package com.mirezo.lives.activity

import android.view.View
import kotlinx.android.synthetic.main.activity_live_push.*

class PanelToggleClickListener(private val activity: LivePushPortraitActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity.ll_control_panel.isShown) {
            activity.ll_control_panel.visibility = View.GONE
        }
        if (!activity.rg_beauty_panel.isShown) {
            activity.rg_beauty_panel.visibility = View.VISIBLE
        }
        if (activity.ll_action.isShown) {
            activity.ll_action.visibility = View.GONE
        }
    }
}
