package com.mirezo.lcps.activity

import java.util.Timer

import kotlin.jvm.internal.Lambda

class LcpsPlayActivityTimer2 : Lambda<Timer>(0), Function0<Timer> {
    companion object {
        /**
         * Shared stateless instance; each invoke still builds a new Timer.
         */
        val instance: LcpsPlayActivityTimer2 = LcpsPlayActivityTimer2()
    }

    override fun invoke(): Timer = Timer()
}
