/*
 * Fills a Bugly upgrade dialog's views from the upgrade payload each time it resumes, and wires a
 * custom confirm area to the SDK's own confirm button. Only onResume does any work; the other
 * lifecycle callbacks are empty. A click on the confirm area forwards the click, and for upgrade
 * type 1 it also shows a centered custom toast.
 */
package com.mirezo.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.mirezo.R
import com.tencent.bugly.beta.UpgradeInfo
import com.tencent.bugly.beta.ui.UILifecycleListener

class BuglyUpgradeDialogLifecycleListener : UILifecycleListener<UpgradeInfo> {

    override fun onCreate(context: Context?, view: View?, upgradeInfo: UpgradeInfo?) {
    }

    override fun onStart(context: Context?, view: View?, upgradeInfo: UpgradeInfo?) {}


    override fun onResume(context: Context, view: View, upgradeInfo: UpgradeInfo?) {
        // A null payload returns with the dialog untouched.
        var info: UpgradeInfo = upgradeInfo ?: return
        var title: TextView = view.findViewById(R.id.tv_title)
        title.text = info.title

        var versionView: TextView = view.findViewById(R.id.tv_version)
        versionView.text = info.versionName

        var newFeatureView: TextView = view.findViewById(R.id.tv_upgrade_info_content)

        newFeatureView.text = info.newFeature

        var timeView: TextView = view.findViewById(R.id.tv_upgrade_time_content)
        // publishTime is taken as milliseconds and shown to the minute, so seconds are dropped.
        timeView.text = TimeUtils.millis2String(
            info.publishTime,
            TimeUtils.getSafeDateFormat("yyyy-MM-dd HH:mm")
        )
        var confirmView = view.findViewById<View>(R.id.view_confirm)
        // The listener is set again on every resume, replacing the previous one and capturing this
        // call's info.
        confirmView.setOnClickListener(object : View.OnClickListener {
            override  fun onClick(v: View?) {
                // Finds the SDK's confirm button by its tag when clicked and runs its click
                // handling, so the custom view acts as that button.
                view.findViewWithTag<Button>("beta_confirm_button").callOnClick()
                // The toast comes after the forwarded click, and only when upgradeType equals 1;
                // other types get no toast.
                if (info.upgradeType == 1) {
                    var toastView =
                        LayoutInflater.from(context).inflate(R.layout.toast_correct, null)
                    var tv:TextView = toastView.findViewById(R.id.tv_toast_correct)
                    tv.text = "已为您切换至后台下载"
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(toastView)
                }

            }

        })
    }


    override fun onPause(context: Context?, view: View?, upgradeInfo: UpgradeInfo?) {
    }

    override fun onStop(context: Context, view: View, upgradeInfo: UpgradeInfo?) {}

    override fun onDestroy(context: Context?, view: View?, upgradeInfo: UpgradeInfo?) {}
}
