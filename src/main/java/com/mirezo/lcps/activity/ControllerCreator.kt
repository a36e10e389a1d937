/*
 * A no-argument function the activity can hold to build its LcpsController from its own url and
 * stream, with a ControllerEventConfigurer for the same activity.
 */
package com.mirezo.lcps.activity

import com.mirezo.lcps.lcps.LcpsController

class ControllerCreator(private val activity: LcpsPlayActivity) : () -> Unit {
    override fun invoke() {
        // Assigns a new controller on every call, replacing any previous one on the activity.
        activity.controller = LcpsController(
            activity.url,
            activity.stream.toInt(),
            ControllerEventConfigurer(activity)
        )
    }
}
