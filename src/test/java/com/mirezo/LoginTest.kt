/*
 * Robolectric tests of the login screens that seed accounts and codes on the server inherited from
 * ServerTest, drive the UI by typing and tapping, and then check both sides: which activity starts
 * and which toast shows, and what the server and UserInfoHolder hold afterwards. They cover
 * password and SMS login, wrong input, leaving mid-request, password reset, QR web login, logout
 * and an expired token.
 */
package com.mirezo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.mirezo.activity.CheckPhoneActivity
import com.mirezo.activity.LoginActivity
import com.mirezo.activity.LoginVerifyActivity
import com.mirezo.activity.MainActivity
import com.mirezo.activity.PersonalCenterActivity
import com.mirezo.activity.ResetPasswordActivity
import com.mirezo.activity.ScanIndexActivity
import com.mirezo.lcps.activity.QrCodeScanActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.utils.AppSettingManager
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.widget.VercodeInputView
import com.mirezo.stubs.server.MessageRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoginTest : ServerTest() {
    /**
     * Seeds every account and travels as key_phone in the login and reset intents.
     */
    private val phone = "13800000001"

    private fun loginScreen(): LoginActivity =
        launch(Intent(context, LoginActivity::class.java).putExtra("key_phone", phone))

    /**
     * Writes the digits into the code view's inner EditText; in these tests a full code triggers
     * the request without any button tap.
     */
    private fun typeCode(activity: Activity, code: Int) =
        activity.findViewById<VercodeInputView>(R.id.iv_vercode_input)
            .findViewById<EditText>(R.id.et_vercode_input).setText(code.toString())

    /**
     * Waits for the next recorded start, keeps it, checks its class name and returns it so tests
     * can read its extras and flags.
     */
    private fun assertOpened(activity: Class<*>): Intent {
        var intent: Intent? = null
        waitFor { nextStarted()?.also { intent = it } != null }
        assertEquals(activity.name, intent!!.component!!.className)
        return intent!!
    }

    @Test
    fun passwordLoginStoresUserAndGoesOnline() {
        // add returns the server's user, compared below with the one found by the locally stored
        // token.
        val user = server.users.add(phone, "secret1")
        val activity = loginScreen()
        activity.findViewById<EditText>(R.id.et_password).setText("secret1")
        tap(activity, R.id.btn_sure)
        assertOpened(MainActivity::class.java)
        assertEquals(user, server.users.byToken(UserInfoHolder.userInfo!!.token))
        // Login also marks the user online in the message routes.
        waitFor { MessageRoutes.of(server).onlineStatus[user.id] == "online" }
    }

    @Test
    fun wrongPasswordIsExplainedAndNothingStored() {
        server.users.add(phone, "secret1")
        val activity = loginScreen()
        activity.findViewById<EditText>(R.id.et_password).setText("wrong12")
        tap(activity, R.id.btn_sure)
        // Waits for the toast, then checks no session was saved and no screen opened.
        waitFor { lastToast() == "密码与手机号不匹配,请重试" }
        assertNull(UserInfoHolder.userInfo)
        assertNull(nextStarted())
    }

    @Test
    fun smsLoginWithTheCodeTheServerSent() {
        val user = server.users.add(phone, "secret1")
        val activity = loginScreen()
        // Switching to SMS mode makes the server issue a code, which the test waits for before
        // typing it.
        tap(activity, R.id.tv_login_method)
        waitFor { server.users.codes[phone] != null }
        // No button is tapped: typing the full code alone leads to MainActivity.
        typeCode(activity, server.users.codes[phone]!!)
        assertOpened(MainActivity::class.java)
        assertEquals(user, server.users.byToken(UserInfoHolder.userInfo!!.token))
    }

    @Test
    fun wrongSmsCodeIsRefusedAndCleared() {
        server.users.add(phone, "secret1")
        val activity = loginScreen()
        tap(activity, R.id.tv_login_method)
        waitFor { server.users.codes[phone] != null }
        val code = server.users.codes[phone]!!
        // Types a code that surely differs: 654321 only when the real one is 123456.
        typeCode(activity, if (code == 123456) 654321 else 123456)
        waitFor { lastToast() == "短信验证码错误,请重新输入" }
        assertTrue(activity.findViewById<VercodeInputView>(R.id.iv_vercode_input).getVercode().isEmpty())
        assertNull(UserInfoHolder.userInfo)
        // The server still holds the same code, so a wrong attempt leaves it valid.
        assertEquals(code, server.users.codes[phone])
    }

    @Test
    fun smsLoginWithoutAnyPhoneAsksForOneAndLeavingBeforeTheCodeComesIsSafe() {
        // No phone in the intent and none saved: the code typed in SMS mode asks for the phone.
        val activity = launch<LoginActivity>()
        tap(activity, R.id.tv_login_method)
        typeCode(activity, 123456)
        assertEquals("请重新输入手机号", lastToast())
        // Without a phone no SMS login request reaches the server.
        assertFalse(server.calls.any { it.contains("loginBySms") })
        // The screen is left while the code request is in flight.
        server.users.add(phone, "secret1")
        // A controller is built directly so the test can drive this screen to destroy.
        val screen = Robolectric.buildActivity(LoginActivity::class.java, Intent(context, LoginActivity::class.java).putExtra("key_phone", phone)).setup()
        tap(screen.get(), R.id.tv_login_method)
        screen.pause().stop().destroy()
        // The reply still arrives and toasts after the screen is gone.
        waitFor { lastToast() == "短信验证码已发送" }
        // Nothing failed on the way (CommonCallback reports what onSuccess throws as caught).
        assertEquals(emptyList<Throwable>(), ShadowLog.getLogsForTag("CrashReport").map { it.throwable })
    }

    @Test
    fun resetPasswordThenLogsInWithTheNewOne() {
        val user = server.users.add(phone, "secret1")
        val activity = launch<ResetPasswordActivity>(Intent(context, ResetPasswordActivity::class.java).putExtra("key_phone", phone))
        tap(activity, R.id.tv_send_sms)
        waitFor { server.users.codes[phone] != null }
        typeCode(activity, server.users.codes[phone]!!)
        activity.findViewById<EditText>(R.id.et_new_password).setText("newpass1")
        activity.findViewById<EditText>(R.id.et_new_password_again).setText("newpass1")
        // Confirming sends the matching new passwords with the server's code, and success signs
        // in.
        tap(activity, R.id.btn_sure)
        assertOpened(MainActivity::class.java)
        assertEquals("newpass1", user.password)
        assertEquals(user, server.users.byToken(UserInfoHolder.userInfo!!.token))
        // The login token is not the environment stage.
        assertEquals("", ApiClient.stage)
    }

    @Test
    fun resetRefusesMismatchedPasswordsBeforeAnyRequest() {
        server.users.add(phone, "secret1")
        val activity = launch<ResetPasswordActivity>(Intent(context, ResetPasswordActivity::class.java).putExtra("key_phone", phone))
        activity.findViewById<EditText>(R.id.et_new_password).setText("newpass1")
        activity.findViewById<EditText>(R.id.et_new_password_again).setText("newpass2")
        tap(activity, R.id.btn_sure)
        // Checked with no waiting: the mismatch is caught before anything is sent, as the next
        // line confirms.
        assertEquals("两次密码输入不一致,请重新输入", lastToast())
        assertFalse(server.calls.any { it.contains("updatePasw") })
    }

    /**
     * Opens the scan screen, which at once starts QrCodeScanActivity for a result; nextStarted
     * consumes that start so later checks see only what the scan leads to, and the scanned text
     * returns as key_url.
     */
    private fun scan(text: String): ScanIndexActivity {
        val activity = launch<ScanIndexActivity>()
        val scanner = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QrCodeScanActivity::class.java.name, scanner.intent.component!!.className)
        nextStarted()
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("key_url", text))
        return activity
    }

    @Test
    fun approveWebLoginFromItsQrCode() {
        val user = signIn()
        val uuid = server.users.newWebLogin()
        // Here the id sits in a URL query; the next test scans the bare id.
        scan("https://platform.example/login?uuid=$uuid")
        val verify = assertOpened(LoginVerifyActivity::class.java)
        assertEquals(uuid, verify.getStringExtra("key_id"))
        // The server ties the login to the scanning user before anything is allowed.
        assertEquals(user, server.users.webLogins[uuid]!!.scannedBy)
        val activity = launch<LoginVerifyActivity>(verify)
        tap(activity, R.id.btn_allow)
        // Waits until the verify screen finishes; only then is the status checked.
        waitFor { activity.isFinishing }
        assertEquals("authorized", server.users.webLogins[uuid]!!.status)
    }

    @Test
    fun refuseWebLoginAndRejectUnknownCodes() {
        signIn()
        val uuid = server.users.newWebLogin()
        scan(uuid)
        val activity = launch<LoginVerifyActivity>(assertOpened(LoginVerifyActivity::class.java))
        tap(activity, R.id.tv_cancel)
        waitFor { activity.isFinishing }
        assertEquals("refused", server.users.webLogins[uuid]!!.status)
        // A code the platform never issued, or one already used, opens nothing.
        for (code in listOf("not-a-login", uuid)) {
            val scanner = scan(code)
            // The scan screen closes itself without opening the verify screen.
            waitFor { scanner.isFinishing }
            assertNull(nextStarted())
        }
    }

    @Test
    fun logoutClearsSessionAndOpensCheckPhone() {
        val user = signIn()
        val token = UserInfoHolder.userInfo!!.token
        val activity = launch<PersonalCenterActivity>()
        tap(activity, R.id.btn_logout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertOpened(CheckPhoneActivity::class.java)
        // The old token no longer resolves on the server, the local session and token are empty,
        // yet the account itself still exists.
        assertNull(server.users.byToken(token))
        assertNull(UserInfoHolder.userInfo)
        assertEquals("", ApiClient.config.token)
        assertTrue(server.users.byPhone(user.phone) != null)
    }

    @Test
    fun expiredTokenLogsOutToANewTask() {
        signIn()
        // Location is granted and switched on first so the test can see the logout turn it off.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        AppSettingManager.locationEnabled = true
        assertTrue(AppSettingManager.locationEnabled)
        // A token the server never issued; opening MainActivity with it leads to the logout
        // checked below.
        ApiClient.setToken("expired")
        launch<MainActivity>()
        val intent = assertOpened(CheckPhoneActivity::class.java)
        // CLEAR_TASK means CheckPhoneActivity starts with the old task's activities removed.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(UserInfoHolder.userInfo)
        assertFalse(AppSettingManager.locationEnabled)
    }
}
