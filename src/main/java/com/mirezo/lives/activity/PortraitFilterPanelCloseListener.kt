/*
 * Closes the filter panel on the portrait push page. rg_filter_panel is hidden and
 * ll_control_panel and ll_action are shown again, while the filter already chosen stays on the
 * pusher.
 */
package com.mirezo.lives.activity

import android.view.View
import android.widget.LinearLayout
import com.mirezo.library.widget.MultiLineRadioGroup
import com.mirezo.lives.R

/**
 * see [LivePushPortraitActivity.onCreate]
 * 隐藏滤镜面板，显示控制面板和操作栏
 *
 */
class PortraitFilterPanelCloseListener(private val activity: LivePushPortraitActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // This undoes PortraitFilterPanelOpenListener. Views are toggled only when isShown differs,
        // and isShown is also false while an ancestor is hidden.
        if (activity.findViewById<MultiLineRadioGroup>(R.id.rg_filter_panel).isShown)
            // GONE takes the radio group out of the layout entirely, rather than leaving an empty
            // space.
            activity.findViewById<MultiLineRadioGroup>(R.id.rg_filter_panel).visibility = View.GONE

        if (!activity.findViewById<LinearLayout>(R.id.ll_control_panel).isShown)
            activity.findViewById<LinearLayout>(R.id.ll_control_panel).visibility = View.VISIBLE

        if (!activity.findViewById<LinearLayout>(R.id.ll_action).isShown)
            activity.findViewById<LinearLayout>(R.id.ll_action).visibility = View.VISIBLE
    }

}
