/*
 * Confirmation screen for a pending authorization login, identified by a key that arrives in the
 * launching intent. It shows the current user's company and name, highlighted, in a prompt. The
 * two buttons then either approve or refuse that key through the login API. On a response with
 * data it shows a toast and finishes; otherwise it hands the response's error message to
 * showErrorAndFinish.
 */
package com.mirezo.activity

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.R
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.awaitCommonResponse
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.net.loginRegisterApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginVerifyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_verify)
        // A missing extras bundle and a missing key both become an empty string, so one emptiness
        // check covers both cases.
        val keyId = intent.extras?.getString("key_id") ?: ""
        if (keyId.isEmpty()) {
            showErrorAndFinish("缺少登录所需必要信息")
            return
        }
        // Precondition: user info must already be held, or this throws NullPointerException.
        val loginInfo = UserInfoHolder.userInfo?.info!!
        val companyName = loginInfo.company + "-" + loginInfo.name
        val info = "是否允许使用此账号($companyName)\n登录广电云平台"
        // companyName is built into info, so the index is always found. For company "A" and name
        // "B", the span covers exactly "A-B".
        val startIndex = info.indexOf(companyName)
        val span = SpannableString(info)
        val color = ForegroundColorSpan(getColor(R.color.colorAccent))
        span.setSpan(color, startIndex, startIndex + companyName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tv_verify_info).text = span
        findViewById<Button>(R.id.btn_allow).setOnClickListener {
            // Launched on the main dispatcher, so the toast and finish after the await run on the
            // UI thread.
            CoroutineScope(Dispatchers.Main).launch {
                val resp = loginRegisterApi(ApiClient).authorizationLogin(keyId).awaitCommonResponse<String>()
                // Success is judged by whether the response carries data, not by the string's
                // content.
                if (resp.hasData()) {
                    showSuccessToast("安全验证成功")
                    ActivityUtils.finishActivity(this@LoginVerifyActivity, true)
                } else {
                    showErrorAndFinish(resp.errorMsg)
                }
            }
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                // Refusal mirrors the allow path, differing only in the API call and the toast
                // text.
                val resp = loginRegisterApi(ApiClient).refuseLogin(keyId).awaitCommonResponse<String>()
                if (resp.hasData()) {
                    showSuccessToast("已取消此操作")
                    ActivityUtils.finishActivity(this@LoginVerifyActivity, true)
                } else {
                    showErrorAndFinish(resp.errorMsg)
                }
            }
        }
    }
}
