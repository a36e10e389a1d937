/*
 * Application base that, on creation, stores itself in a shared companion reference, initializes
 * the utility library and the database, and exposes a lazily built network callback shared across
 * the app. The callback shows a custom error toast only while the app is in the foreground, when
 * the network is blocked or about to be lost. The toast inflates its layout with context, so
 * context must be set in onCreate before the callback fires. onTerminate unregisters the callback
 * only if connectivityManager is non-null.
 */
package com.mirezo.library

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.view.LayoutInflater
import android.widget.TextView
import androidx.lifecycle.LifecycleObserver
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.library.db.MireZoDB

abstract class BaseApplication: Application(), LifecycleObserver {
    companion object {
        lateinit var context: BaseApplication
        var connectivityManager: ConnectivityManager? = null
        val netStatusCallback by lazy {
            object : ConnectivityManager.NetworkCallback() {
                override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                    super.onBlockedStatusChanged(network, blocked)
                    // Booleans are joined with the non-short-circuit and, so isAppForeground is
                    // evaluated even when blocked is false.
                    if (AppUtils.isAppForeground() and blocked) {
                        showErrorToast("当前网络连接被阻止")
                    }
                }

                override fun onLosing(network: Network, maxMsToLive: Int) {
                    super.onLosing(network, maxMsToLive)
                    if (AppUtils.isAppForeground()) {
                        showErrorToast("当前网络状态不佳")
                    }
                }
            }
        }

        private fun showErrorToast(msg: String) {
            // context is lateinit, so reading it before onCreate assigns it throws instead of
            // inflating.
            val view = LayoutInflater.from(context).inflate(R.layout.toast_error, null)
            val tvContent = view.findViewById<TextView>(R.id.tv_toast_error)
            tvContent.text = msg
            ToastUtils.make().show(view)
        }

    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so the companion toast helper has a context as soon as onCreate begins
        // initializing the rest.
        context = applicationContext as BaseApplication
        Utils.init(this)
        MireZoDB.init(applicationContext)
    }

    override fun onTerminate() {
        connectivityManager?.unregisterNetworkCallback(netStatusCallback)
        super.onTerminate()
    }
}
