/*
 * Rejects picker items that are too large, images over 15 MB and videos over 5 GB, unless
 * skipCheck is set.
 */
package com.mirezo.library.fliter

import android.content.Context
import com.zhihu.matisse.filter.Filter
import com.zhihu.matisse.internal.entity.IncapableCause
import com.zhihu.matisse.internal.entity.Item

class MediaSizeFilter : Filter() {

    var skipCheck: Boolean = false //跳过大小检测

    override fun filter( context: Context?, item: Item): IncapableCause? {
        if (skipCheck) return null
        var cause: IncapableCause? = null
        // The limit is 1024 * 1024 * 15 = 15,728,640 bytes, and a size exactly equal to it still
        // passes.
        if (item.isImage && item.size > (1024 * 1024 * 15)) {
            cause = IncapableCause(1, "注意", "单张图片大小不得大于15MB")
        } else if (item.isVideo && item.size > (1024 * 1024 * 1024).toLong() * 5) {
            cause = IncapableCause(1, "注意", "单个视频大小不得大于5GB")
        }
        return cause
    }
}
