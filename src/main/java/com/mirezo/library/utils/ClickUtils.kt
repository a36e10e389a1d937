/*
 * Reports whether a call comes within the given milliseconds of the previous call; one timestamp
 * is shared by all callers and updated on every call.
 */
package com.mirezo.library.utils

object ClickUtils {

    val instance: ClickUtils get() = this

    var lastClickTime: Long = 0L
    fun isFastClick(mils: Int): Boolean {
        val curClickTime = System.currentTimeMillis()
        val isFast = curClickTime - lastClickTime <= mils
        lastClickTime = curClickTime
        return isFast
    }
}
