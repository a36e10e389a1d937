/*
 * Routes a tapped message or notification: it reads key_type from the extras, chooses a target
 * activity, forwards every extra to it, finishes itself, and cancels the notification given by
 * key_notification_id when that key is present. When MainActivity is not in the stack, the target
 * is SplashActivity whatever the type.
 */
package com.mirezo.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.lives.activity.LiveSettingActivity
import com.mirezo.manuscript.activity.PreviewManuscriptActivity
import com.mirezo.task.activity.TaskInfoActivity
import com.mirezo.task.activity.TaskListActivity

/**
 * @describe 消息跳转中转页: 根据 type 打开对应页面, MainActivity 不在栈中时交给 SplashActivity
 */
class ProxyJumpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras ?: Bundle()
        // 根据type 判断跳转到哪一页
        val type = extras.getString("key_type") ?: ""
        // An empty, unknown or missing type falls back to SplashActivity, brought to the front.
        val intent = if (!ActivityUtils.isActivityExistsInStack(MainActivity::class.java)) {
            // MainActivity 不在栈中,直接跳转到[SplashActivity]
            Intent(this, SplashActivity::class.java)
        } else {
            resolveIntent(this, type) ?: Intent(this, SplashActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            )
        }

        // Every incoming extra, key_type included, goes on to the target so it can read the same
        // data.
        intent.putExtras(extras)

        ActivityUtils.startActivity(this, intent)
        ActivityUtils.finishActivity(this)

        // containsKey is checked first because getInt returns 0 for a missing key, which would
        // cancel the wrong id.
        if (extras.containsKey("key_notification_id")) {
            val id = extras.getInt("key_notification_id")
            with(NotificationManagerCompat.from(this@ProxyJumpActivity)) {
                cancel(id)
            }
        }

    }

    companion object {
        /**
         * Maps six known type strings to their activities and returns null for null or any other
         * value, leaving the fallback to the caller.
         */
        fun resolveIntent(context: Context, type: String?) = when (type) {
            "scan_index" -> Intent(context, ScanIndexActivity::class.java)
            "task_list" -> Intent(context, TaskListActivity::class.java)
            "job" -> Intent(context, TaskInfoActivity::class.java)
            "notice" -> Intent(context, MessageDetailActivity::class.java)
            "news" -> Intent(context, PreviewManuscriptActivity::class.java)
            "live_setting" -> Intent(context, LiveSettingActivity::class.java)
            else -> null
        }
    }

}
