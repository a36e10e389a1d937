/*
 * Shows compression progress in the loader, so a progress of 0.456 displays as 45.6%.
 */
package com.mirezo.teletext.activity

import com.mirezo.library.utils.MireZoLoader

/**
 * 在加载框中显示压缩进度
 */
internal class VideoCompressProgressTask(
    private val progress: Float
) {
    fun run() {
        val msg = String.format("视频压缩中:%.1f%%", progress * 100)
        MireZoLoader.updateMessage(msg)
    }
}
