// Stand-in for Tencent Bugly's entry point (com.tencent.bugly.Bugly): the crash and upgrade
// service is remote and can't run here, so starting it does nothing.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    public static void init(Context context, String appId, boolean isDebug) {
    }
}
