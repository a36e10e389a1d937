/*
 * Handles the end of a local recording. Each progress callback stores the length so far in
 * milliseconds. On completion, if local recording is enabled and the result is OK, a clip of at
 * least 5000 ms is saved and its cover file deleted. Shorter clips have both the video and the
 * cover deleted.
 */
package com.mirezo.lives.activity

import android.os.Bundle
import com.blankj.utilcode.util.FileUtils
import com.mirezo.lives.utils.saveRecordedVideo
import com.tencent.ugc.TXRecordCommon

class PushRecordListener(private val activity: LivePushLandscapeActivity) :
    TXRecordCommon.ITXVideoRecordListener {
    private var recordProgress: Long = 0L //录制视频时长
    override fun onRecordComplete(result: TXRecordCommon.TXRecordResult) {
        if (activity.localRecordingLazy.value && result.retCode == TXRecordCommon.RECORD_RESULT_OK) {
            // For example, a last progress of 4999 ms deletes the video, while 5000 ms keeps it.
            // If no progress callback arrived, recordProgress stays 0 and the clip is deleted.
            if (recordProgress >= 5 * 1000) {
                //处理录制好的视频
                saveRecordedVideo(result.videoPath)
                //删除封面文件
                FileUtils.delete(result.coverPath)
            } else {
                FileUtils.delete(result.videoPath)
                FileUtils.delete(result.coverPath)
            }
        }
    }

    override fun onRecordProgress(milliSecond: Long) {
        recordProgress = milliSecond
    }


    /**
     * Record events are not acted on here.
     */
    override fun onRecordEvent(event: Int, param: Bundle?) {
    }
}
