/*
 * Runs a chain of asynchronous steps, each started from the callback of the one before: refresh
 * the stored login if there is one, fetch the splash image, then move on. Every path ends in
 * openNext, called directly, from a callback, or through the delayed runnable posted to handler.
 * onDestroy removes that runnable so it cannot fire after the activity is gone.
 */
package com.mirezo.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.R
import com.mirezo.fragment.OperationFragment
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.response.UserInfo
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.net.loginRegisterApi
import com.mirezo.net.response.ExtendLoginTime
import com.mirezo.net.response.LoadScreenInfo

/**
 * 启动页: 有登录信息时先延长登录, 再显示启动屏广告图 (如有) 其时长, 然后打开 MainActivity
 * (带上推送的 key_type/key_id/key_source_id) 或 CheckPhoneActivity
 */
class SplashActivity : BaseActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance is kept so that the object posted with a delay is the same one
     * removeCallbacks later removes.
     */
    private val openNext = Runnable { openNext() }

    override fun onCreate(savedInstanceState: Bundle?) {
        fullScreen = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val userInfo = UserInfoHolder.userInfo ?: return loadScreen()
        // The stored token is set first so the refresh request is sent with it; on success the
        // returned token replaces it.
        ApiClient.setToken(userInfo.token)
        ApiClient.loginRegisterApi.extendLoginTime(JPushInterface.getRegistrationID(applicationContext))
            .enqueue(object : CommonCallback<ExtendLoginTime>() {
                override fun onSuccess(data: ExtendLoginTime) {
                    UserInfoHolder.saveUserInfo(UserInfo(data.token, data.userInfo))
                    ApiClient.setToken(data.token)
                    loadScreen()
                }

                // An expired login is cleared by CommonCallback right after this, which also
                // opens CheckPhoneActivity; other failures keep the stored login.
                override fun onError(e: Exception) {
                    // Posting delays the check until that handling has run, so userInfo is already
                    // cleared when it is read.
                    handler.post { if (UserInfoHolder.userInfo == null) finish() else loadScreen() }
                }
            })
    }

    private fun loadScreen() {
        ApiClient.loginRegisterApi.getLoadingScreen().enqueue(object : CommonCallback<LoadScreenInfo>() {
            override fun onSuccess(data: LoadScreenInfo) {
                // A blank image or a duration of zero or less skips the image and moves on at
                // once.
                if (data.image.isBlank() || data.duration <= 0) return openNext()
                supportFragmentManager.beginTransaction().replace(
                    R.id.fl_operation, OperationFragment().apply { arguments = Bundle().apply { putString("image_url", data.image) } }
                ).commitAllowingStateLoss()
                // duration is in seconds, so 3 waits 3000 ms.
                handler.postDelayed(openNext, data.duration * 1000L)
            }

            override fun onError(e: Exception) = openNext()
        })
    }

    private fun openNext() {
        // Stops a late call, such as the delayed runnable, from opening a second screen after
        // finish.
        if (isFinishing) return
        if (UserInfoHolder.userInfo != null) {
            // Extras from the launching intent, such as those a push notification sets, are
            // forwarded to MainActivity.
            ActivityUtils.startActivity(this, Intent(this, MainActivity::class.java).putExtras(intent.extras ?: Bundle()))
        } else {
            ActivityUtils.startActivity(this, CheckPhoneActivity::class.java)
        }
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacks(openNext)
        super.onDestroy()
    }
}
