/*
 * Closes the filter radio-group panel and brings back the control panel, ll_action and
 * ll_action_panel, reversing the changes FilterPanelOpenListener makes. Each view is looked up by
 * id on every tap and changed only when its shown state differs from the target.
 */
package com.mirezo.lives.activity

import android.view.View
import android.widget.LinearLayout
import com.mirezo.library.widget.MultiLineRadioGroup
import com.mirezo.lives.R

class FilterPanelCloseListener(private val activity: LivePushLandscapeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The panel is hidden first, then the controls are restored; GONE frees its layout space
        // for them.
        if (activity.findViewById<MultiLineRadioGroup>(R.id.rg_filter_panel).isShown) {
            activity.findViewById<MultiLineRadioGroup>(R.id.rg_filter_panel).visibility =
                View.GONE
        }

        if (!activity.findViewById<LinearLayout>(R.id.ll_control_panel).isShown) {
            activity.findViewById<LinearLayout>(R.id.ll_control_panel).visibility =
                View.VISIBLE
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
