/*
 * Wraps a single integer validity flag, isValid, in a data class.
 */
package com.mirezo.library.net.response

data class LianMaiUrlValid(
    val isValid: Int,
)
