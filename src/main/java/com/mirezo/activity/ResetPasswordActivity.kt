/*
 * Lets a user set a new password with an SMS code and then signs them in with it. The phone number
 * comes from the launching intent or, if absent, the stored login phone; if neither exists, the
 * user is sent to CheckPhoneActivity with the task cleared. Tapping send requests a code and
 * starts a once-a-second countdown on the shared Timer, which relabels the button and re-enables
 * it at zero. Tapping confirm checks the passwords and the six-digit code, then calls
 * updatePassword, and on success chains into loginByPassword, saving the user info and token
 * before opening MainActivity.
 */
package com.mirezo.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.mirezo.R
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.response.UserInfo
import com.mirezo.library.utils.ClickUtils
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.widget.VercodeInputView
import com.mirezo.net.loginRegisterApi
import java.util.Timer
import java.util.TimerTask

class ResetPasswordActivity : BaseActivity(), View.OnClickListener {
    companion object {
        /**
         * countdown must equal this value for the send button to be enabled; countdown starts at
         * it, so the button is enabled on first creation.
         */
        const val initialFlag = 0x00
    }

    /**
     * Empty when the intent carries no "key_phone"; both click branches then fall back to
     * UserInfoHolder.loginPhone and write it back here.
     */
    private lateinit var phone: String

    /**
     * 重发验证码倒计时
     */
    private var countdown = 0
    /**
     * One Timer for the screen, shared by every countdown task; once onDestroy cancels it, it
     * accepts no more tasks, which is why the send callback checks isDestroyed before scheduling.
     */
    private val timer: Timer = Timer()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reset_password)
        this.phone = intent.extras?.getString("key_phone") ?: ""
        findViewById<TextView>(R.id.tv_send_sms).isEnabled = initialFlag == countdown //初始化或没有倒计时才可点击发送
        findViewById<TextView>(R.id.tv_send_sms).setOnClickListener(this)
        findViewById<Button>(R.id.btn_sure).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        // Any click that isFastClick(500) flags is dropped before either branch runs.
        if (ClickUtils.instance.isFastClick(500)) {
            showErrorToast("您点的太快啦")
            return
        }
        when (v?.id) {

            R.id.btn_sure -> {
                if (KeyboardUtils.isSoftInputVisible(this)) {
                    //隐藏软键盘
                    KeyboardUtils.hideSoftInput(this)
                }
                val password = findViewById<EditText>(R.id.et_new_password).text.toString()
                val confirmPassword = findViewById<EditText>(R.id.et_new_password_again).text.toString()
                val verCode = findViewById<VercodeInputView>(R.id.iv_vercode_input).getVercode()
                // Collected into a String so the length and numeric checks below can run on it.
                val verCodeStr = String(verCode.toCharArray())

                //校验密码和验证码
                if (password.length < 6) {
                    showErrorToast("密码长度不能低于6个字符")
                } else if (confirmPassword != password) {
                    showErrorToast("两次密码输入不一致,请重新输入")
                } else {
                    // Requires at least six characters that parse as an Int; for example "12345a"
                    // fails toIntOrNull, while "123456" passes and is sent below as the number
                    // 123456.
                    if (verCodeStr.length < 6 || verCodeStr.toIntOrNull() == null) {
                        showErrorToast("请获取并输入短信验证码")
                    } else {
                        if (phone.isBlank()) {
                            //没有可用手机号
                            UserInfoHolder.loginPhone?.let { phone = it }
                            if (phone.isBlank()) {
                                showErrorToast("请输入手机号")
                                val intent = Intent(this, CheckPhoneActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                ActivityUtils.startActivity(intent)
                                return
                            }
                        }

                        // phone.toLong() turns the digits into the numeric form the API takes;
                        // confirmPassword is sent as well, though it already equals password here.
                        loginRegisterApi(ApiClient.instance).updatePassword(phone.toLong(), password, confirmPassword, verCodeStr.toInt())
                                .enqueue(object : CommonCallback<String>() {
                                    override fun onError(error: Exception) {
                                        error.message?.let { showErrorToast(it) }
                                    }

                                    // The login that follows reuses the password just set, with an
                                    // empty string as the third argument.
                                    override fun onSuccess(result: String) {
                                        showSuccessToast(result)
                                        //密码设置成功自动登录
                                        loginRegisterApi(ApiClient.instance).loginByPassword(phone.toLong(), password, "")
                                                .enqueue(object : CommonCallback<UserInfo>() {
                                                    override fun onError(error: Exception) {
                                                        // Only an error whose message equals this exact text
                                                        // sends the user to LoginActivity with the phone
                                                        // passed under "key_phone"; any other message is
                                                        // just shown.
                                                        if (error.message == "密码错误,请重新输入") {
                                                            showErrorToast("自动登录失败,请手动登录")
                                                            val bundle = Bundle()
                                                            bundle.putString("key_phone", phone)
                                                            ActivityUtils.startActivity(bundle, this@ResetPasswordActivity, LoginActivity::class.java)
                                                        } else {
                                                            error.message?.let { showErrorToast(it) }
                                                        }

                                                    }

                                                    override fun onSuccess(result: UserInfo) {
                                                        // User info is saved and the token set before
                                                        // MainActivity starts, so the session is in place
                                                        // when that screen opens.
                                                        UserInfoHolder.saveUserInfo(result)
                                                        ApiClient.setToken(result.token)
                                                        ActivityUtils.startActivity(this@ResetPasswordActivity, MainActivity::class.java)

                                                    }
                                                })
                                    }
                                })

                    }
                }
            }
            R.id.tv_send_sms -> {
                if (phone.isBlank()) {
                    //没有可用手机号
                    UserInfoHolder.loginPhone?.let { phone = it }
                    if (phone.isBlank()) {
                        showErrorToast("请输入手机号")
                        val intent = Intent(this, CheckPhoneActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        ActivityUtils.startActivity(intent)
                        return
                    }
                }
                // The enabled state works as a lock: it is cleared before the request so another
                // tap cannot resend, and it is restored only on error or when the countdown ends.
                if (findViewById<TextView>(R.id.tv_send_sms).isEnabled) {
                    findViewById<TextView>(R.id.tv_send_sms).isEnabled = false

                    loginRegisterApi(ApiClient.instance).sendCode(phone.toLong())
                            .enqueue(object : CommonCallback<String>() {
                                override fun onError(error: Exception) {
                                    findViewById<TextView>(R.id.tv_send_sms).isEnabled = true
                                    error.message?.let { showErrorToast(it) }
                                }

                                override fun onSuccess(result: String) {
                                    showSuccessToast("短信验证码已发送")
                                    findViewById<TextView>(R.id.tv_send_sms).isEnabled = false
                                    // Set before the isDestroyed check; the task then runs at once
                                    // and every 1000 ms after, so the label goes 29s, 28s … 0s
                                    // over about 30 seconds, and the next run re-enables the
                                    // button.
                                    countdown = 30
                                    // The screen was left while the request was in flight: its timer is cancelled.
                                    if (isDestroyed) return
                                    timer.schedule(object : TimerTask() {
                                        override fun run() {
                                            // run executes on the Timer's background thread, so
                                            // every view change is posted to the button to run on
                                            // the UI thread.
                                            if (countdown > 0) {
                                                countdown--
                                                findViewById<TextView>(R.id.tv_send_sms).post {

                                                    findViewById<TextView>(R.id.tv_send_sms).text = "再次发送 (${countdown}s后)"
                                                }

                                            } else {
                                                findViewById<TextView>(R.id.tv_send_sms).post {
                                                    findViewById<TextView>(R.id.tv_send_sms).isEnabled = true
                                                    findViewById<TextView>(R.id.tv_send_sms).text = "再次发送"
                                                    // Cancels only this TimerTask, not the shared Timer,
                                                    // so a later send can schedule a new countdown.
                                                    this.cancel()
                                                }
                                            }
                                        }

                                    }, 0, 1000)
                                }
                            })

                }

            }
        }
    }

    override fun onDestroy() {
        // Stops the countdown and the timer's thread along with the screen.
        timer.cancel()
        super.onDestroy()
    }
}
