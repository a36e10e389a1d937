/*
 * Handles the occupied-line event by showing a fixed error message through the activity.
 */
package com.mirezo.lcps.activity

class OccupiedCallback(private val configurer: ControllerEventConfigurer) : () -> Unit {
    override fun invoke() {
        LcpsPlayActivity.showError(configurer.activity, "当前线路已被他人占用")
    }
}
