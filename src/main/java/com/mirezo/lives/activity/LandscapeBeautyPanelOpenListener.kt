/*
 * Click handler that switches the landscape push page to the beauty panel. It shows
 * rg_beauty_panel and hides the control panel, the action bar and the action panel.
 */
package com.mirezo.lives.activity

import android.view.View
import android.widget.LinearLayout
import com.mirezo.library.widget.MultiLineRadioGroup
import com.mirezo.lives.R

//直播推流页面: 打开美颜面板的点击监听器
internal class LandscapeBeautyPanelOpenListener(
    private val activity: LivePushLandscapeActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Each view is changed only when isShown differs from the target state. isShown is also
        // false when an ancestor is hidden, so a view under a hidden parent is not set to GONE.
        if (activity.findViewById<LinearLayout>(R.id.ll_control_panel).isShown) activity.findViewById<LinearLayout>(
            R.id.ll_control_panel
        ).visibility = View.GONE
        if (!activity.findViewById<MultiLineRadioGroup>(R.id.rg_beauty_panel).isShown) activity.findViewById<MultiLineRadioGroup>(
            R.id.rg_beauty_panel
        ).visibility = View.VISIBLE
        if (activity.findViewById<LinearLayout>(R.id.ll_action).isShown) activity.findViewById<LinearLayout>(
            R.id.ll_action
        ).visibility = View.GONE
        if (activity.findViewById<LinearLayout>(R.id.ll_action_panel).isShown) activity.findViewById<LinearLayout>(
            R.id.ll_action_panel
        ).visibility = View.GONE
    }
}
