/*
 * On each chronometer tick, formats a running call time as HH:mm:ss. The seconds are kept in a
 * Ref.IntRef supplied by the owner, so the count lives outside the listener.
 */
package com.mirezo.lcps.activity

import android.widget.Chronometer

import kotlin.jvm.internal.Ref

class CallTimeTickListener(private val secondCount: Ref.IntRef) :
    Chronometer.OnChronometerTickListener {
    override fun onChronometerTick(chronometer: Chronometer) {
        // The count goes up before formatting; for example, 3725 seconds shows as 01:02:05.
        secondCount.element++
        val hour = (secondCount.element / (60 * 60))     // 时
        // Hours have no upper limit: 90000 seconds shows as 25:00:00.
        val minute = ((secondCount.element % (60 * 60)) / 60) // 分
        val second = (secondCount.element % 60)            // 秒
        val format: String = String.format("%02d:%02d:%02d", hour, minute, second)
        chronometer.text = format
    }
}
