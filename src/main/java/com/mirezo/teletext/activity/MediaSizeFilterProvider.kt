/*
 * The room activity wraps this in lazy, so its one filter is built on first use.
 */
package com.mirezo.teletext.activity

import com.mirezo.library.fliter.MediaSizeFilter

/**
 * Factory that returns a new filter on each call, never a shared one.
 */
internal object MediaSizeFilterProvider : () -> MediaSizeFilter {
    override fun invoke(): MediaSizeFilter {
        return MediaSizeFilter()
    }
}
