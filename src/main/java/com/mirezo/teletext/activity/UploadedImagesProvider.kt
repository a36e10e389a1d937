/*
 * The room activity builds its uploadedImages list lazily from this.
 */
package com.mirezo.teletext.activity

import java.util.ArrayList

/**
 * Returns a new, empty list typed Any, so items of mixed types fit.
 */
internal object UploadedImagesProvider : () -> ArrayList<Any> {
    override fun invoke() = ArrayList<Any>()
}
