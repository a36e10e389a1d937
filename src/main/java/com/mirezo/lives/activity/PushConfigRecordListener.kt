/*
 * Tracks the latest recording progress, and when a recording completes successfully while local
 * recording is enabled, keeps the video only if it reached five seconds; the cover file is deleted
 * either way.
 */
package com.mirezo.lives.activity

import android.os.Bundle
import com.blankj.utilcode.util.FileUtils
import com.mirezo.lives.utils.saveRecordedVideo
import com.tencent.ugc.TXRecordCommon

class PushConfigRecordListener(private val activity: LivePushPortraitActivity) : TXRecordCommon.ITXVideoRecordListener {

    private var progress: Long = 0L

    override fun onRecordEvent(event: Int, param: Bundle?) {

    }

    override fun onRecordProgress(milliSecond: Long) {
        progress = milliSecond
    }

    override fun onRecordComplete(result: TXRecordCommon.TXRecordResult?) {
        if (activity.localRecordingLazy.value && result!!.retCode == TXRecordCommon.RECORD_RESULT_OK) {
            // The threshold is inclusive: 5000 ms saves the video, while 4999 ms deletes it.
            if (progress >= 5000L) saveRecordedVideo(result.videoPath).also { FileUtils.delete(result.coverPath) }
            else FileUtils.delete(result.videoPath).also { FileUtils.delete(result.coverPath) }
        }
    }
}
