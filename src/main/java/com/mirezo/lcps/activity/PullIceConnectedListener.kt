package com.mirezo.lcps.activity

import kotlin.jvm.internal.Lambda

class PullIceConnectedListener(private val activity: LcpsPlayActivity) : Lambda<Unit>(
    1
), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        // The flag means connected, the activity's reconnect state takes a lost connection.
        activity.updateReconnectState(!p1)
    }
}
