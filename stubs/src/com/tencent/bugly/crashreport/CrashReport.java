// Stand-in for Tencent Bugly's crash report service (com.tencent.bugly:crashreport_upgrade), a
// remote service that can't run here: caught exceptions are written to the log instead.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }

    public static void postCatchedException(Throwable thr) {
        Log.e("CrashReport", "caught exception", thr);
    }
}
