// Stand-in for Tencent Bugly's upgrade service (com.tencent.bugly.beta.Beta), a remote service that
// can't run here: it offers only the upgrade held in upgradeInfo (none unless a test's own call sets
// one), through the app's upgrade dialog (the layout and lifecycle listener the app registers).
package com.tencent.bugly.beta;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import com.blankj.utilcode.util.ActivityUtils;
import com.tencent.bugly.beta.ui.UILifecycleListener;

public class Beta {
    public static int upgradeDialogLayoutId;
    public static UILifecycleListener<UpgradeInfo> upgradeDialogLifecycleListener;
    /** The upgrade the platform offers, or null. */
    public static UpgradeInfo upgradeInfo;

    public static void checkAppUpgrade(boolean isManual, boolean isSilence) {
        final UpgradeInfo info = upgradeInfo;
        final Activity activity = ActivityUtils.getTopActivity();
        if (info == null || isSilence || activity == null || upgradeDialogLayoutId == 0) return;
        final View view = LayoutInflater.from(activity).inflate(upgradeDialogLayoutId, null);
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        for (String tag : new String[]{"beta_cancel_button", "beta_confirm_button"}) {
            View button = view.findViewWithTag(tag);
            // Both buttons only close the dialog here, whereas in Bugly the confirm button starts
            // downloading the upgrade.
            if (button != null) button.setOnClickListener(v -> dialog.dismiss());
        }
        final UILifecycleListener<UpgradeInfo> listener = upgradeDialogLifecycleListener;
        if (listener != null) {
            listener.onCreate(activity, view, info);
            dialog.setOnDismissListener(d -> {
                listener.onPause(activity, view, info);
                listener.onStop(activity, view, info);
                listener.onDestroy(activity, view, info);
            });
        }
        dialog.show();
        if (listener != null) {
            listener.onStart(activity, view, info);
            listener.onResume(activity, view, info);
        }
    }
}
