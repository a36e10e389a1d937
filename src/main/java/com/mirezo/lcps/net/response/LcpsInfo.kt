/*
 * Wraps exactly one Info record in a read-only data class.
 */
package com.mirezo.lcps.net.response

data class LcpsInfo(
    val Info: Info
)
