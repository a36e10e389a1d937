package com.mirezo.lcps.activity

import com.mirezo.lcps.lcps.LcpsController

import kotlin.jvm.internal.Lambda

class ControllerCreator(private val activity: LcpsPlayActivity) : Lambda<Unit>(
    0
), Function0<Unit> {
    override fun invoke() {
        // Assigns a new controller on every call, replacing any previous one on the activity.
        activity.controller = LcpsController(
            activity.url,
            activity.stream.toInt(),
            ControllerEventConfigurer(activity)
        )
    }
}
