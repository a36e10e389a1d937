/*
 * Asks for a phone number and checks with the server whether an account exists for it. If one
 * does, the number is remembered as the login phone and LoginActivity opens with it under
 * "key_phone". The field is prefilled with the last remembered number, and a loader covers the
 * screen while the check runs.
 */
package com.mirezo.activity

import android.os.Bundle
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.mirezo.R
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.net.loginRegisterApi
import com.mirezo.net.response.CheckAccountResponse
import kotlinx.android.synthetic.main.activity_check_phone.*

/**
 * 输入手机号: 账号存在时记下登录手机号, 打开 LoginActivity
 */
class CheckPhoneActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_phone)
        et_phone.setText(UserInfoHolder.loginPhone ?: "")
        btn_next.setOnClickListener {
            val phone = et_phone.text.toString().trim()
            // Only exactly 11 characters that parse as a Long pass, such as 13800138000; ten
            // digits or any letter shows the toast, and no request is sent.
            if (phone.length != 11 || phone.toLongOrNull() == null) {
                showErrorToast("请输入正确的手机号")
                return@setOnClickListener
            }
            KeyboardUtils.hideSoftInput(this)
            MireZoLoader.show(this)
            ApiClient.loginRegisterApi.checkAccount(phone.toLong()).enqueue(object : CommonCallback<CheckAccountResponse>() {
                override fun onSuccess(data: CheckAccountResponse) {
                    MireZoLoader.dismissAll()
                    // isExist must be exactly 1, so 0 or any other value keeps the user on this
                    // screen.
                    if (data.isExist != 1) {
                        showErrorToast("该手机号未开通账号")
                        return
                    }
                    UserInfoHolder.loginPhone = phone
                    ActivityUtils.startActivity(Bundle().apply { putString("key_phone", phone) }, this@CheckPhoneActivity, LoginActivity::class.java)
                }

                override fun onError(e: Exception) {
                    MireZoLoader.dismissAll()
                    // An error with no message only closes the loader.
                    e.message?.let { showErrorToast(it) }
                }
            })
        }
    }
}
