/*
 * Handles the forced-offline event by showing a fixed two-line error message through the activity.
 */
package com.mirezo.lcps.activity

class ForcedOfflineCallback(private val configurer: ControllerEventConfigurer) : () -> Unit {
    override fun invoke() {
        LcpsPlayActivity.showError(configurer.activity, "您已被管理员强制下线,\n如有问题请联系相关人员")
    }
}
