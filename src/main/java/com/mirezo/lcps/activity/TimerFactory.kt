/*
 * Supplies a new java.util.Timer on each call, as a () -> Timer usable wherever a factory function
 * is expected.
 */
package com.mirezo.lcps.activity

import java.util.Timer

class TimerFactory : () -> Timer {
    companion object {
        /**
         * Shared stateless instance; each invoke still builds a new Timer.
         */
        val instance: TimerFactory = TimerFactory()
    }

    override fun invoke(): Timer = Timer()
}
