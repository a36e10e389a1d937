/*
 * Closes the bitrate panel and brings back the control panel, ll_action and ll_action_panel,
 * reversing the four changes BitratePanelOpenListener makes. Each view is fetched by id on every
 * tap and changed only when its shown state differs from the target.
 */
package com.mirezo.lives.activity

import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.mirezo.lives.R

class BitratePanelCloseListener(private val activity: LivePushLandscapeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!activity.findViewById<LinearLayout>(R.id.ll_control_panel).isShown) {
            activity.findViewById<LinearLayout>(R.id.ll_control_panel).visibility =
                View.VISIBLE
        }

        // GONE rather than INVISIBLE, so the closed panel takes no layout space.
        if (activity.findViewById<ConstraintLayout>(R.id.cl_bitrate_panel).isShown) {
            activity.findViewById<ConstraintLayout>(R.id.cl_bitrate_panel).visibility =
                View.GONE
        }

        if (!activity.findViewById<LinearLayout>(R.id.ll_action).isShown) {
            activity.findViewById<LinearLayout>(R.id.ll_action).visibility = View.VISIBLE
        }

        if (!activity.findViewById<LinearLayout>(R.id.ll_action_panel).isShown) {
            activity.findViewById<LinearLayout>(R.id.ll_action_panel).visibility =
                View.VISIBLE
        }
    }
}
