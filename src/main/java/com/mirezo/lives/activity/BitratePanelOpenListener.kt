/*
 * Opens the bitrate panel and hides the control panel, ll_action and ll_action_panel.
 * BitratePanelCloseListener reverses these four changes. Each view is found by id on every tap.
 */
package com.mirezo.lives.activity

import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.mirezo.lives.R

class BitratePanelOpenListener(private val activity: LivePushLandscapeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.findViewById<LinearLayout>(R.id.ll_control_panel).isShown) {
            activity.findViewById<LinearLayout>(R.id.ll_control_panel).visibility =
                View.GONE
        }

        // isShown also needs every ancestor to be visible. If a parent is hidden, this still sets
        // VISIBLE on the panel, which has no effect until the parent shows.
        if (!activity.findViewById<ConstraintLayout>(R.id.cl_bitrate_panel).isShown) {
            activity.findViewById<ConstraintLayout>(R.id.cl_bitrate_panel).visibility =
                View.VISIBLE
        }

        if (activity.findViewById<LinearLayout>(R.id.ll_action).isShown) {
            activity.findViewById<LinearLayout>(R.id.ll_action).visibility = View.GONE
        }

        if (activity.findViewById<LinearLayout>(R.id.ll_action_panel).isShown) {
            activity.findViewById<LinearLayout>(R.id.ll_action_panel).visibility =
                View.GONE
        }
    }
}
