package com.mirezo.lcps.activity

import kotlin.jvm.internal.Lambda

class LcpsPlayActivityInit5(private val activity: LcpsPlayActivity) : Lambda<Unit>(
    1
), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        // Passes the boolean flag straight on to the activity's reconnect state.
        activity.updateReconnectState(p1)
    }
}
