/*
 * Supplies the full picker set that the room activity holds lazily; PickMediaPermissionCallback
 * compares a chosen set to it to choose between per-type and total selection caps.
 */
package com.mirezo.teletext.activity

import com.zhihu.matisse.MimeType

/**
 * PNG and JPEG plus video formats. Comparisons between MimeType sets use set equality, so order is
 * irrelevant.
 */
internal object MimeTypeSetProvider : () -> Set<MimeType> {
    override fun invoke(): Set<MimeType> {
        return MimeType.of(
            MimeType.PNG,
            MimeType.JPEG,

            MimeType.MPEG,
            MimeType.MP4,
            MimeType.QUICKTIME,
            MimeType.THREEGPP,
            MimeType.THREEGPP2,

            MimeType.MKV,
            MimeType.WEBM,
            MimeType.TS,
            MimeType.AVI
        )
    }
}
