/*
 * Nests recording callbacks and their result record here.
 */
package com.tencent.ugc;

import android.os.Bundle;

/** Stand-in for Tencent LiteAV's local recording types. */
public class TXRecordCommon {
    public static final int RECORD_RESULT_OK = 0;

    public interface ITXVideoRecordListener {
        void onRecordEvent(int event, Bundle param);

        void onRecordProgress(long milliSecond);

        void onRecordComplete(TXRecordResult result);
    }

    public static class TXRecordResult {
        public int retCode;
        public String descMsg;
        public String videoPath;
        public String coverPath;
    }
}
