/*
 * Stores the location-callback switch as a "true"/"false" string in a disk cache, and reports it
 * as on only while the location permission is also held. setLocationCallback stores the value and
 * then notifies appSettingControl, so that listener must be assigned before any write.
 */
package com.mirezo.library.utils

import com.blankj.utilcode.util.CacheDiskUtils
import com.mirezo.library.BaseApplication

object AppSettingManager {

    private val settingCache = CacheDiskUtils.getInstance("mirezo_setting")
    lateinit var appSettingControl: AppSettingControl

    fun isLocationEnabled(): Boolean {
        val isEnableSetting =
            settingCache.getString("LOCATION_CALLBACK") == "true"
        val isEnablePermission = hasLocationPermission(
            BaseApplication.context
        )
        // Clearing the stored switch here keeps it off even if permission is granted later, until
        // it is set again.
        if (isEnableSetting && !isEnablePermission) {
            // 缓存中开启了位置提醒且系统没有授予权限，则关闭缓存中服务状态
            settingCache.put("LOCATION_CALLBACK", false.toString())
        }


        return isEnableSetting && isEnablePermission
    }

    fun setLocationCallback(enabled: Boolean) {
        settingCache.put("LOCATION_CALLBACK", enabled.toString())
        if (enabled) appSettingControl.onLocationEnabled() else appSettingControl.onLocationDisabled()
    }

    var locationEnabled: Boolean
        get() = isLocationEnabled()
        set(value) = setLocationCallback(value)

    interface AppSettingControl {
        fun onLocationEnabled()
        fun onLocationDisabled()
    }
}
