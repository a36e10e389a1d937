/*
 * Robolectric tests of the start flow. They cover the splash screen routing by login state, the
 * splash's timed loading screen, the main screen's two tabs and the phone check. The top-level
 * helpers read the next started activity, tap views past the click guard, read the last toast and
 * launch activities through their lifecycle. Other tests in this package use these helpers without
 * importing them.
 */
package com.mirezo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.mirezo.activity.CheckPhoneActivity
import com.mirezo.activity.LoginActivity
import com.mirezo.activity.MainActivity
import com.mirezo.activity.ScanIndexActivity
import com.mirezo.activity.SplashActivity
import com.mirezo.fragment.IndexFragment
import com.mirezo.fragment.WorkFragment
import com.mirezo.library.utils.ClickUtils
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.stubs.server.WorkRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The next activity any screen started, or null. */
fun nextStarted(): Intent? = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity

/** Taps [id] on [activity] as a user would, past the app's fast-tap guard. */
fun tap(activity: Activity, id: Int) {
    // Zeroing the last click time makes the guard treat this tap as far from any earlier one, so
    // quick taps in one test are not dropped.
    ClickUtils.lastClickTime = 0
    activity.findViewById<View>(id).performClick()
}

/** The text of the last toast the app showed (its custom view's text). */
fun lastToast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

/**
 * setup() takes the activity through create, start, post-create, resume and visible, so the
 * activity returned is showing and has run its start logic.
 */
inline fun <reified T : Activity> launch(intent: Intent? = null): T =
    Robolectric.buildActivity(T::class.java, intent).setup().get()

@RunWith(RobolectricTestRunner::class)
class StartTest : ServerTest() {

    // The package's launcher intent gives the splash what a home-screen start would; the !! fails
    // the test if no launcher activity is declared.
    private fun launcher(): Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    @Test
    fun launcherLoggedOutReachesCheckPhone() {
        launch<SplashActivity>(launcher())
        waitFor { nextStarted()?.component?.className == CheckPhoneActivity::class.java.name }
    }

    @Test
    fun launcherLoggedInExtendsLoginAndOpensMainWithBothTabs() {
        signIn()
        val oldToken = UserInfoHolder.userInfo!!.token
        // The key_type extra travels on to MainActivity, which then opens the scan screen.
        launch<SplashActivity>(launcher().putExtra("key_type", "scan_index"))
        var main: Intent? = null
        // Takes the first started intent whatever its target, so a wrong destination fails the
        // assertion below instead of timing out.
        waitFor { nextStarted()?.also { main = it } != null }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)
        // The stored token has changed and the server knows the new one, so the splash renewed the
        // login instead of reusing the old token.
        assertNotEquals(oldToken, UserInfoHolder.userInfo!!.token)
        assertTrue(server.users.byToken(UserInfoHolder.userInfo!!.token) != null)

        val activity = launch<MainActivity>(main)
        // The push extras are routed on to their screen.
        assertEquals(ScanIndexActivity::class.java.name, nextStarted()!!.component!!.className)
        val fragments = activity.supportFragmentManager.fragments
        val index = fragments.single { it is IndexFragment }
        val work = fragments.single { it is WorkFragment }
        // The home tab shows first with the work tab hidden, and clicking the work button swaps
        // which fragment is hidden.
        assertTrue(index.isVisible && work.isHidden)
        activity.findViewById<RadioButton>(R.id.rb_work).performClick()
        assertTrue(work.isVisible && index.isHidden)
    }

    @Test
    fun launcherShowsLoadingScreenForItsDuration() {
        // The server offers an image for 3 seconds; the splash must show it in a fragment and
        // start nothing until that time passes.
        WorkRoutes.of(server).loadingScreen = "${server.url}/ad.png" to 3
        val splash = launch<SplashActivity>(launcher())
        waitFor { splash.supportFragmentManager.fragments.isNotEmpty() }
        assertEquals("${server.url}/ad.png", splash.supportFragmentManager.fragments[0].arguments!!.getString("image_url"))
        assertNull(nextStarted())
        // idleFor moves the looper clock on by the full 3 seconds, running the delayed switch to
        // the phone check screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(CheckPhoneActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun checkPhoneStoresPhoneAndOpensLogin() {
        // The number must have an account on the server for the check to pass.
        server.users.add("13800000005", "secret1")
        val activity = launch<CheckPhoneActivity>()
        activity.findViewById<EditText>(R.id.et_phone).setText("13800000005")
        tap(activity, R.id.btn_next)
        var login: Intent? = null
        waitFor { nextStarted()?.also { login = it } != null }
        assertEquals(LoginActivity::class.java.name, login!!.component!!.className)
        assertEquals("13800000005", login!!.getStringExtra("key_phone"))
        assertEquals("13800000005", UserInfoHolder.loginPhone)
    }

    @Test
    fun checkPhoneRefusesShortAndUnknownNumbers() {
        val activity = launch<CheckPhoneActivity>()
        // Seven digits fail the local check at once, so that toast is read without waiting. The
        // next number has eleven digits but no account, so its toast only comes after a server
        // reply.
        activity.findViewById<EditText>(R.id.et_phone).setText("1380000")
        tap(activity, R.id.btn_next)
        assertEquals("请输入正确的手机号", lastToast())
        activity.findViewById<EditText>(R.id.et_phone).setText("13900000000")
        tap(activity, R.id.btn_next)
        waitFor { lastToast() == "该手机号未开通账号" }
        assertNull(nextStarted())
        // A refused number is never kept as the login phone.
        assertNull(UserInfoHolder.loginPhone)
    }
}
