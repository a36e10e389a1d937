/*
 * Bundles an integer status, a token string and an Info object.
 */
package com.mirezo.net.response

import com.mirezo.library.net.response.Info

data class ExtendLoginTime(
    val status: Int,
    val token: String,
    val userInfo: Info
)
