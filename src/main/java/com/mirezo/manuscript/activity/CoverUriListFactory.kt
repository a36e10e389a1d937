/*
 * Returns a new empty mutable Uri list on every call, so callers never share a list.
 */
package com.mirezo.manuscript.activity

import android.net.Uri

internal object CoverUriListFactory : () -> ArrayList<Uri> {

    override fun invoke() = arrayListOf<Uri>()

}
