/*
 * Handles the back button of the live push screen by branching on the ordinal of activity.action.
 * Ordinal 0 reports stats when any errors were counted, then finishes the activity. Ordinals 1 and
 * 2 each ask for confirmation in a dialog with different wording. Confirming stops the live with a
 * null reason; cancelling hides the status and navigation bars again.
 */
package com.mirezo.lives.activity

import android.content.DialogInterface
import android.view.View
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils

class BackClickListener(private val activity: LivePushPortraitActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // The branch depends on enum declaration order, so reordering the action constants changes
        // which branch runs; any ordinal above 2 does nothing.
        when (activity.action.ordinal) {
            0 -> {
                // Stats are sent only when at least one error was counted.
                if (activity.errorCounts.isNotEmpty()) {
                    activity.reportStats(null)
                }
                ActivityUtils.finishActivity(activity, true)
            }
            1 -> {
                activity.showDialog(
                    message = "\u6b64\u64cd\u4f5c\u5c06\u4f1a\u65ad\u5f00\u5f53\u524d\u7684\u63a8\u6d41",
                    onPositiveClick = { _: DialogInterface, _: Int ->
                        activity.stopLive(null)
                    },
                    onNegativeClick = { _: DialogInterface, _: Int ->
                        BarUtils.setStatusBarVisibility(activity, false)
                        BarUtils.setNavBarVisibility(activity, false)
                    }
                )
            }
            // Same dialog flow as ordinal 1; only the message text differs.
            2 -> {
                activity.showDialog(
                    message = "\u6b64\u64cd\u4f5c\u5c06\u4f1a\u6e05\u9664\u5f53\u524d\u7684\u63a8\u6d41\u914d\u7f6e",
                    onPositiveClick = { _: DialogInterface, _: Int ->
                        activity.stopLive(null)
                    },
                    onNegativeClick = { _: DialogInterface, _: Int ->
                        BarUtils.setStatusBarVisibility(activity, false)
                        BarUtils.setNavBarVisibility(activity, false)
                    }
                )
            }
        }
    }
}
