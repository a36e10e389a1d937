/*
 * Sets up app-wide services once per process start. It installs location hooks that start or stop
 * a foreground LocationService, listens for changes to the default network, and starts the
 * online-status listener. It then starts Bugly using the app's own upgrade dialog, and starts
 * JPush. The location hooks share the running service's intent through LocationServiceHolder, so
 * the disable hook stops the same service the enable hook started.
 */
package com.mirezo

import android.content.Context
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import com.mirezo.library.BaseApplication
import com.mirezo.library.utils.AppSettingManager
import com.mirezo.location.LocationServiceHolder
import com.mirezo.location.LocationService
import com.mirezo.utils.BuglyUpgradeDialogLifecycleListener
import com.mirezo.utils.OnlineStatusListener
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta

/**
 * The app's Application: wires the start-up duties that BaseApplication leaves to it.
 */
class MireZoApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        AppSettingManager.appSettingControl = object : AppSettingManager.AppSettingControl {
            override fun onLocationEnabled() {
                val intent = Intent(this@MireZoApplication, LocationService::class.java)
                // The intent is stored before the service starts so that onLocationDisabled can
                // later stop exactly this service.
                LocationServiceHolder.serviceIntent = intent
                ContextCompat.startForegroundService(this@MireZoApplication, intent)
            }

            override fun onLocationDisabled() {
                // With no stored intent there is nothing to stop, and the field is cleared either
                // way, so a repeated disable changes nothing.
                LocationServiceHolder.serviceIntent?.let { stopService(it) }
                LocationServiceHolder.serviceIntent = null
            }
        }
        // connectivityManager and netStatusCallback belong to BaseApplication; the callback
        // receives changes of the system's default network.
        connectivityManager = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).apply {
            registerDefaultNetworkCallback(netStatusCallback)
        }
        OnlineStatusListener.init()
        // The upgrade dialog is the app's own, so it is registered before Bugly starts.
        Beta.upgradeDialogLayoutId = R.layout.dialog_upgrade
        Beta.upgradeDialogLifecycleListener = BuglyUpgradeDialogLifecycleListener()
        Bugly.init(this, BUGLY_APP_ID, false)
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
    }

    companion object {
        /** The app's id on the Bugly platform. */
        private const val BUGLY_APP_ID = "mirezo"
    }
}
