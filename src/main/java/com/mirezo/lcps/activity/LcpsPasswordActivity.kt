/*
 * Gates a channel behind a 4-character code: the channel id and stream arrive as intent extras,
 * and the code is posted with them as JSON to verifyPassword. On success, the screen then calls
 * getToolInfo for the same channel. If the channel is live it opens LcpsPlayActivity with the
 * returned url, topic and sub_key plus the caller's stream and audio/video flags. Otherwise it
 * opens LcpsErrorActivity. Either way it finishes itself. commitPassword is an extension on the
 * activity kept in the companion, so it reaches the activity's views and intent directly.
 */
package com.mirezo.lcps.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.mirezo.lcps.R
import com.mirezo.lcps.net.lcpsApi
import com.mirezo.lcps.net.response.LcpsInfo
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.upload.AodianCommonCallback
import com.mirezo.library.utils.ClickUtils
import com.mirezo.library.utils.MireZoLoader
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_lcps_password.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class LcpsPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lcps_password)
        // Light mode is turned off for both system bars, and the navigation bar takes the
        // background_lcps colour.
        BarUtils.setNavBarLightMode(window,false)
        BarUtils.setStatusBarLightMode(window,false)
        BarUtils.setNavBarColor(window, getColor(R.color.background_lcps))
        // The keyboard opens at once, so the code can be typed without tapping the field first.
        KeyboardUtils.showSoftInput(et_lcps_pass)
        et_lcps_pass.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Submits as soon as the text is exactly 4 characters long, e.g. on typing the 4th
            // character. A 5th character gives length 5 and does not submit. Clearing the field
            // after a wrong code gives length 0, so that does not submit either.
            override fun afterTextChanged(s: Editable?) {
                val password = s?.toString() ?: ""
                if (password.length == 4) {
                    commitPassword(password)
                }
            }

        })
        et_lcps_pass.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Done submits whatever is typed. commitPassword then rejects any length other
                // than 4 with a toast.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commitPassword(et_lcps_pass.editableText.toString())
                }
                // Returning false leaves the IME's default handling of the action in place.
                return false
            }
        })
        val parameter = intent.extras
        val channelId = parameter?.getString("key_id")
        val channelStream = parameter?.getString("key_stream")
        // A missing or blank id or stream sends the user to the error path, since both values are
        // read again by commitPassword.
        if (channelId == null || channelId.isBlank() || channelStream == null || channelStream.isBlank()) {
            showErrorAndFinish("页面参数传递错误")
        }
    }

    companion object {
        const val defaultCode = 0
        /**
         * Because it is an extension on LcpsPasswordActivity, `this` inside is the activity, which
         * gives access to et_lcps_pass, intent and showErrorToast.
         */
        fun LcpsPasswordActivity.commitPassword(password: String) {
            // A call reported by ClickUtils.isFastClick(500) is dropped, so the auto-submit and a
            // Done tap on the same input do not send twice.
            if (ClickUtils.isFastClick(500)) return

            if (password.length != 4) {
                showErrorToast("长度不足4位")
                return
            }
            KeyboardUtils.hideSoftInput(et_lcps_pass)
            // Missing keys fall back to "" here, since onCreate already checked them.
            val parameter = intent.extras!!
            val channelId = parameter.getString("key_id", "")
            val channelStream = parameter.getString("key_stream", "")
            val jsonObject = JsonObject()
            jsonObject.addProperty("id", channelId)
            jsonObject.addProperty("pwd", password)
            // The stream string is sent as a number, e.g. "12" becomes 12, while id stays a
            // string.
            jsonObject.addProperty("channel", channelStream.toInt())
            val body = jsonObject.toString()
                .toRequestBody("application/json".toMediaTypeOrNull())
            // The loader stays up across both requests. Each final callback (handleError, onError,
            // onSuccess) dismisses it.
            MireZoLoader.show(this, message = "验证中")
            ApiClient.lcpsApi()
                .verifyPassword(body)
                .enqueue(object : AodianCommonCallback() {
                    override fun handleError(e: Exception) {
                        MireZoLoader.dismissAll()
                        e.printStackTrace()
                        val message = e.message
                        // This exact server message counts as a wrong code: the field is cleared
                        // and the user is asked to retry. Any other non-null message is shown as
                        // is.
                        if (message == "验证失败") {
                            et_lcps_pass.setText("")
                            showErrorToast("口令错误,请重新输入")
                        } else {
                            message?.let {
                                showErrorToast(it)
                            }
                        }
                        // The keyboard is reopened after any error so the user can type again.
                        KeyboardUtils.showSoftInput(et_lcps_pass)

                    }

                    override fun handleSuccess(jsonObject: JsonObject) {
                        // The url, topic and sub_key are read as strings from the top level of the
                        // verify response, then passed on to the play screen.
                        val url = jsonObject.getAsJsonPrimitive("data").asString
                        val topic =
                            jsonObject.getAsJsonPrimitive("topic").asString
                        val sub_key =
                            jsonObject.getAsJsonPrimitive("sub_key").asString
                        // The activity is captured here because, inside the nested callback
                        // object, `this` refers to the callback.
                        val activity = this@commitPassword
                        ApiClient.lcpsApi()
                            .getToolInfo(channelId.toInt())
                            .enqueue(object : CommonCallback<LcpsInfo>() {
                                override fun onError(e: Exception) {
                                    MireZoLoader.dismissAll()
                                    e.message?.let {
                                        activity.showErrorToast(it)
                                    }
                                }

                                override fun onSuccess(data: LcpsInfo) {
                                    MireZoLoader.dismissAll()
                                    // Only isLive == 1 opens the play screen; any other value
                                    // shows the error screen.
                                    if (data.Info.isLive == 1) {
                                        val parameter = activity.intent.extras!!
                                        val channelStream =
                                            parameter.getString("key_stream", "")
                                        // The audio and video flags are forwarded from the
                                        // caller's extras, defaulting to true when absent.
                                        val audioState =
                                            parameter.getBoolean("key_audio_state", true)
                                        val videoState =
                                            parameter.getBoolean("key_video_state", true)
                                        val extras = Bundle()
                                        extras.putString("key_stream", channelStream)
                                        extras.putString("key_url", url)
                                        extras.putString("key_topic", topic)
                                        extras.putString("key_sub_key", sub_key)
                                        extras.putBoolean("key_audio_state", audioState)
                                        extras.putBoolean("key_video_state", videoState)
                                        ActivityUtils.startActivity(
                                            extras,
                                            LcpsPlayActivity::class.java
                                        )
                                        // Finishing here keeps Back from returning to the password
                                        // screen.
                                        ActivityUtils.finishActivity(activity, true)
                                    } else {
                                        val intent = Intent(
                                            activity,
                                            LcpsErrorActivity::class.java
                                        )
                                        intent.putExtra("key_error", "当前连麦导播台已关闭")
                                        // Zero is passed for both the enter and exit animation
                                        // ids.
                                        ActivityUtils.startActivity(activity, intent, 0, 0)
                                        ActivityUtils.finishActivity(activity, true)
                                    }
                                }

                            })
                    }


                })
        }
    }
}
