/*
 * Signs a user in by phone number, either with a password or with an SMS code, and both paths end
 * in the same success step. The phone comes from the launching intent, or else from the saved
 * login phone. One label switches the screen between the two modes by flipping view visibility.
 * Switching to SMS mode sends a code at once. A single shared Timer runs the 30-second resend
 * countdown, and the canSendVercode flag keeps a second code request from starting while one is
 * pending or counting down.
 */
package com.mirezo.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import cn.jpush.android.api.JPushInterface
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.mirezo.R
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.response.UserInfo
import com.mirezo.library.utils.ClickUtils
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.setOnline
import com.mirezo.library.widget.VercodeInputView
import com.mirezo.net.loginRegisterApi
import com.tencent.bugly.beta.Beta
import kotlinx.android.synthetic.main.activity_login.*
import java.util.Timer
import java.util.TimerTask

class LoginActivity : BaseActivity(), View.OnClickListener, VercodeInputView.OnVercodeInputCompleteListener {
    companion object {
        /**
         * Shared by both login paths. It runs only after the user info and token are stored, so
         * MainActivity and setOnline start with a logged-in session. This screen is not finished
         * here.
         */
        fun onLoginSuccess(activity: LoginActivity) {
            activity.showSuccessToast("登录成功")
            ActivityUtils.startActivity(Intent(activity, MainActivity::class.java))
            setOnline()
        }
    }

    private lateinit var phone: String
    /**
     * Seconds left before another code may be sent. It is set to 30 on each successful send and
     * counted down by the timer task.
     */
    private var countdown = 0
    /**
     * One Timer for the life of the screen. It is cancelled in onDestroy, and a cancelled Timer
     * cannot schedule again.
     */
    private val timer = Timer()
    /**
     * Gate for sendVercode. It is false from the moment a request starts until the request fails
     * or the countdown ends.
     */
    private var canSendVercode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        Beta.checkAppUpgrade(false, false)

        phone = intent.extras?.getString("key_phone") ?: ""
        btn_sure.setOnClickListener(this)
        tv_login_method.setOnClickListener(this)
        tv_send_sms_again.setOnClickListener(this)
        iv_vercode_input.setOnVercodeInputCompleteListener(this)
        tv_forget_password.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Taps closer than 500 ms apart are refused before any view is checked.
        if (ClickUtils.isFastClick(500)) {
            showErrorToast("您点的太快啦")
            return
        }
        when (v?.id) {
            R.id.btn_sure -> {
                // With no phone, this tap only loads the saved one. Logging in then takes another
                // tap, and with no saved phone the screen closes.
                if (phone.isBlank()) {
                    phone = UserInfoHolder.getLoginPhone() ?: ""
                    if (phone.isBlank()) {
                        showErrorToast("请重新输入手机号")
                        finish()
                    }
                } else {
                    if (KeyboardUtils.isSoftInputVisible(this)) {
                        KeyboardUtils.hideSoftInput(this)
                    }
                    val password: String = et_password.text.toString()
                    // The isBlank check adds nothing to the length check except for six or more
                    // whitespace characters, which it also rejects.
                    if (password.isBlank() || password.length < 6) {
                        showErrorToast("密码不能少于6位")
                        return
                    } else {
                        ApiClient.loginRegisterApi().loginByPassword(phone.toLong(), password, JPushInterface.getRegistrationID(applicationContext))
                                .enqueue(object : CommonCallback<UserInfo>() {
                                    override fun onError(e: Exception) {
                                        // The server's wrong-password message is replaced with a
                                        // clearer one. Any other message is shown as it is, and a
                                        // null message shows nothing.
                                        if (e.message == "密码错误,请重新输入") {
                                            showErrorToast("密码与手机号不匹配,请重试")
                                        } else {
                                            e.message?.let { showErrorToast(it) }
                                        }
                                    }

                                    override fun onSuccess(t: UserInfo) {
                                        UserInfoHolder.saveUserInfo(t)
                                        // The token is set before onLoginSuccess opens
                                        // MainActivity.
                                        ApiClient.setToken(t.token)
                                        onLoginSuccess(this@LoginActivity)
                                    }
                                })
                    }
                }
            }
            R.id.tv_login_method -> {
                // The visibility of the code input is the only record of the current mode. GONE
                // means password mode, so this branch switches to SMS mode.
                if (iv_vercode_input.visibility == View.GONE) {
                    tv_title.text = getString(R.string.please_input_sms_vercode)
                    iv_vercode_input.visibility = View.VISIBLE
                    et_password.visibility = View.GONE
                    tv_login_method.text = getString(R.string.login_by_password)
                    tv_forget_password.visibility = View.GONE
                    tv_send_sms_again.visibility = View.VISIBLE
                    btn_sure.visibility = View.GONE
                    // Focuses the inner field so that typing the code can start at once.
                    iv_vercode_input.findViewById<EditText>(R.id.et_vercode_input).requestFocus()
                    sendVercode()
                } else {
                    tv_title.text = getString(R.string.welcome_login_mirezo)
                    iv_vercode_input.visibility = View.GONE
                    et_password.visibility = View.VISIBLE
                    tv_login_method.text = getText(R.string.login_by_vercode)
                    tv_forget_password.visibility = View.VISIBLE
                    tv_send_sms_again.visibility = View.GONE
                    btn_sure.visibility = View.VISIBLE
                }
            }
            R.id.tv_forget_password -> {
                // Hands the current phone, which may be empty, to the reset screen.
                val bundle = Bundle().apply { putString("key_phone", phone) }
                ActivityUtils.startActivity(bundle, this, ResetPasswordActivity::class.java)
            }
            R.id.tv_send_sms_again -> {
                sendVercode()
            }
            else -> {
            }
        }
    }


    /**
     * Called by the code input once every box is filled. It logs in with the code and the same
     * shared success step.
     */
    override fun onComplete(codes: MutableList<Char>) {
        val verCodeString = String(codes.toCharArray())

        // A code that is not all digits is refused here. Leading zeros are dropped, so
        // "0123" is sent as 123. Without a phone (none came in and none is saved) it asks for one.
        val code = verCodeString.toIntOrNull() ?: return showErrorToast("短信验证码错误,请重新输入")
        val phoneNumber = phone.toLongOrNull() ?: return showErrorToast("请重新输入手机号")
        ApiClient.loginRegisterApi().loginBySms(phoneNumber, code, JPushInterface.getRegistrationID(applicationContext))
                .enqueue(object : CommonCallback<UserInfo>() {
                    override fun onError(e: Exception) {
                        if (e.message == "验证码错误，请重试") {
                            showErrorToast("短信验证码错误,请重新输入")
                        } else {
                            e.message?.let { showErrorToast(it) }
                        }
                        // After a failed attempt, clears the entered digits and redraws the boxes
                        // so that the code can be typed again.
                        iv_vercode_input.getVercode().clear()
                        iv_vercode_input.updateViews()
                    }

                    override fun onSuccess(t: UserInfo) {
                        UserInfoHolder.saveUserInfo(t)
                        ApiClient.setToken(t.token)
                        onLoginSuccess(this@LoginActivity)
                    }
                })
    }

    override fun onDestroy() {
        // Stops the countdown so that no task touches the views after the screen is gone.
        timer.cancel()
        super.onDestroy()
    }

    private fun sendVercode() {
        // Falls back to the saved phone. If there is none, it shows a toast and sends nothing.
        if (phone.isBlank()) phone = UserInfoHolder.loginPhone ?: return showErrorToast("请重新输入手机号")
        if (canSendVercode) {
            // Cleared before the request goes out, so repeated taps during the request send
            // nothing.
            canSendVercode = false
            ApiClient.loginRegisterApi().sendCode(phone.toLong()).enqueue(object : CommonCallback<String>() {
                override fun onSuccess(t: String) {
                    showSuccessToast("短信验证码已发送")
                    canSendVercode = false
                    countdown = 30
                    // The screen was left while the request was in flight: its timer is cancelled.
                    if (isDestroyed) return
                    // The task runs first at once and then every 1000 ms. For example, the first
                    // run takes countdown from 30 to 29 and shows 29s. The run about 30 s later
                    // finds 0, restores the label, and cancels the task.
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            if (countdown > 0) {
                                countdown--
                                tv_send_sms_again.post {
                                    tv_send_sms_again.setTextColor(getColor(R.color.toast_text))
                                    tv_send_sms_again.text = "再次发送 (${countdown}s后)"
                                }
                            } else {
                                tv_send_sms_again.post {
                                    tv_send_sms_again.text = getString(R.string.send_vercode)
                                    tv_send_sms_again.setTextColor(getColor(R.color.links_text))
                                    // Inside the TimerTask object, this cancel() stops the task,
                                    // not the shared Timer, so later sends can schedule on the
                                    // same Timer.
                                    cancel()
                                }
                                // Resending is allowed again only after the countdown reaches
                                // zero.
                                canSendVercode = true
                            }
                        }
                    }, 0, 1000)
                }

                override fun onError(e: Exception) {
                    e.message?.let { showErrorToast(it) }
                    // A failed send reopens the gate at once, with no countdown.
                    canSendVercode = true
                }

            })
        }
    }
}
