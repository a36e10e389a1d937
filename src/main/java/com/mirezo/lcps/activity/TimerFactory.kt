package com.mirezo.lcps.activity

import java.util.Timer

import kotlin.jvm.internal.Lambda

class TimerFactory : Lambda<Timer>(0), Function0<Timer> {
    companion object {
        /**
         * Shared stateless instance; each invoke still builds a new Timer.
         */
        val instance: TimerFactory = TimerFactory()
    }

    override fun invoke(): Timer = Timer()
}
