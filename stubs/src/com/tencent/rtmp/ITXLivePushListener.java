package com.tencent.rtmp;

import android.os.Bundle;

/** Stand-in for Tencent LiteAV's push listener (the SDK ships native code only for Android devices). */
public interface ITXLivePushListener {
    void onPushEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
