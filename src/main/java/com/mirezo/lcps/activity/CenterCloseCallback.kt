/*
 * Handles the controller's center-close event by showing a fixed error message through the
 * activity.
 */
package com.mirezo.lcps.activity

class CenterCloseCallback(private val configurer: ControllerEventConfigurer) : () ->Unit {
    override fun invoke() {
        LcpsPlayActivity.showError(configurer.activity, "当前连麦导播台已关闭")
    }
}
