/*
 * Drives whole activities to check behaviour that comes from the Application rather than from one
 * screen. It observes three places: server calls and MessageRoutes.onlineStatus, the static
 * Beta.upgradeInfo that the upgrade test sets and resets, and the custom toast views read through
 * lastToast. The network test reaches the application's static callback directly and feeds it
 * events, instead of changing the device's connectivity.
 */
package com.mirezo.message

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.mirezo.R
import com.mirezo.ServerTest
import com.mirezo.activity.LoginActivity
import com.mirezo.activity.MessageCenterActivity
import com.mirezo.library.BaseApplication
import com.mirezo.stubs.server.MessageRoutes
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.beta.UpgradeInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/** What the Application starts: online status, the upgrade prompt and the network-status toasts. */
@RunWith(RobolectricTestRunner::class)
class AppStatusTest : ServerTest() {

    /**
     * Idles first, because toasts are posted to the main looper. Returns null when no toast was
     * shown or its view has no view with this id.
     */
    private fun lastToast(id: Int): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getLatestToast()?.view?.findViewById<TextView>(id)?.text?.toString()
    }

    @Test
    fun theAppIsReportedOnlineInTheForegroundAndOfflineInTheBackground() {
        // Nobody signed in: nothing is reported.
        Robolectric.buildActivity(MessageCenterActivity::class.java).setup().pause().stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, server.calls.any { it.endsWith("Work/setOnlineStatus") })

        val user = signIn()
        val status = MessageRoutes.of(server).onlineStatus
        val controller = Robolectric.buildActivity(MessageCenterActivity::class.java).setup()
        // Statuses are keyed by user id: setup reports online, and pause then stop moves it to
        // offline.
        waitFor { status[user.id] == "online" }
        controller.pause().stop()
        waitFor { status[user.id] == "offline" }
    }

    @Test
    fun anOfferedUpgradeFillsAndShowsTheAppsDialog() {
        // upgradeInfo is static, so the finally block clears it; otherwise later tests would also
        // find an upgrade on offer.
        Beta.upgradeInfo = UpgradeInfo().apply {
            title = "发现新版本"
            versionName = "2.1.0"
            newFeature = "修复已知问题"
            upgradeType = 1
        }
        try {
            // The dialog is expected to be showing as soon as the login screen has been set up.
            Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("key_phone", "13800000000")).setup()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("发现新版本", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
            assertEquals("2.1.0", dialog.findViewById<TextView>(R.id.tv_version).text.toString())
            assertEquals("修复已知问题", dialog.findViewById<TextView>(R.id.tv_upgrade_info_content).text.toString())
            // Confirm dismisses the dialog and shows its toast in the correct-style field, not the
            // error one.
            dialog.findViewById<View>(R.id.view_confirm).performClick()
            assertEquals(false, dialog.isShowing)
            assertEquals("已为您切换至后台下载", lastToast(R.id.tv_toast_correct))
        } finally {
            Beta.upgradeInfo = null
        }
    }

    @Test
    fun aLosingOrBlockedNetworkShowsAToast() {
        signIn()
        Robolectric.buildActivity(MessageCenterActivity::class.java).setup()
        // The callback is a static of the application; the assertion shows it is registered with
        // ConnectivityManager once a user is signed in and an activity is up.
        val callback = BaseApplication.netStatusCallback
        assertEquals(true, shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.contains(callback))
        val network = ShadowNetwork.newInstance(1)
        // Each event shows its own error toast, so the second assertion reads a newer toast than
        // the first.
        callback.onLosing(network, 1000)
        assertEquals("当前网络状态不佳", lastToast(R.id.tv_toast_error))
        callback.onBlockedStatusChanged(network, true)
        assertEquals("当前网络连接被阻止", lastToast(R.id.tv_toast_error))
    }
}
