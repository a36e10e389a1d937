/*
 * Handles the controller's network-error event by showing a fixed two-line error message through
 * the activity.
 */
package com.mirezo.lcps.activity

class NetworkErrorCallback(private val configurer: ControllerEventConfigurer) : () -> Unit {
    override fun invoke() {
        LcpsPlayActivity.showError(configurer.activity, "服务器多次尝试重连失败,\n请检查您的网络环境")
    }
}
