/*
 * Replaces each notification JPush posts with its own, so that tapping it opens ProxyJumpActivity
 * with ids taken from the push payload. For a received-notification broadcast it parses the JSON
 * extra and cancels JPush's notification. After a short delay on the main thread, it posts a
 * replacement under the same id on the shared high-importance channel. The manager and channel are
 * built lazily on first use and kept by the receiver instance. Pushes of type "job" also refresh
 * any placed home-screen widgets.
 */
package com.mirezo.jpush

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import cn.jpush.android.api.JPushInterface
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.R
import com.mirezo.activity.ProxyJumpActivity
import com.mirezo.appwidget.MireZoWidgetProvider
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NotificationReceiver : BroadcastReceiver() {

    companion object {

        /**
         * Here `this` is the companion object, so the tag is the companion's simple name,
         * "Companion", not the receiver's.
         */
        val TAG: String? = this::class.simpleName

    }

    /**
     * Built from the application context returned by Utils, not from the context handed to
     * onReceive.
     */
    private val manager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NotificationManagerCompat.from(Utils.getApp()) }

    /**
     * An existing channel_common is reused as the system holds it, with its settings kept.
     * Otherwise it is created with high importance. It is only reached on API 26+, where
     * NotificationChannel exists.
     */
    private val channel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        manager.getNotificationChannel("channel_common")
            ?: NotificationChannel(
                "channel_common",
                "消息推送",
                NotificationManager.IMPORTANCE_HIGH,
            ).also { channel ->
                manager.createNotificationChannel(channel)
            }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extras bundle becomes an empty one, so the reads below fall back to empty
        // strings.
        val extras = intent.extras ?: Bundle()
        // Only the received-notification action is handled; any other action does nothing.
        when (intent.action) {
            "cn.jpush.android.intent.NOTIFICATION_RECEIVED" -> {
                val contentTitle = extras.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE) ?: ""
                val alert = extras.getString(JPushInterface.EXTRA_ALERT) ?: ""
                val extra = extras.getString(JPushInterface.EXTRA_EXTRA) ?: ""
                LogUtils.dTag(TAG, extra)
                // The payload must be a JSON object with "type" and "param.id"/"param.sourceId" as
                // numeric strings. Anything else is logged and the push is left as JPush showed it.
                val (id, sourceId, type) = try {
                    val jsonObject = JsonParser.parseString(extra).asJsonObject
                    val param = jsonObject["param"].asJsonObject
                    // For example, {"type":"job","param":{"id":"12","sourceId":"3"}} gives (12, 3,
                    // "job"). A missing key or a value like "12a" throws, which ends onReceive.
                    Triple(param["id"].asString.toInt(), param["sourceId"].asString.toInt(), jsonObject["type"].asString)
                } catch (e: Exception) {
                    LogUtils.eTag(TAG, e.toString())
                    return
                }
                // Without a notification id, nothing is reposted and JPush's own notification
                // stays.
                if (extras.containsKey("cn.jpush.android.NOTIFICATION_ID")) {
                    val notificationId = extras.getInt("cn.jpush.android.NOTIFICATION_ID")
                    JPushInterface.clearNotificationById(context, notificationId)
                    // The scope is not bound to any lifecycle, so the coroutine runs on after
                    // onReceive returns.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(100)
                        val intent = Intent(context, ProxyJumpActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtras(Bundle().apply {
                            putInt("key_id", id)
                            putInt("key_source_id", sourceId)
                            putString("key_type", type)
                            putInt("key_notification_id", notificationId)
                        })
                        // Using the notification id as the request code keeps the pending intents
                        // of different notifications apart. FLAG_CANCEL_CURRENT replaces an
                        // earlier one with the same id, so the newest extras are delivered.
                        val pendingIntent =
                            PendingIntent.getActivity(
                                context,
                                notificationId,
                                intent,
                                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                        // Below API 26 the builder takes no channel, so the lazy channel is never
                        // touched there.
                        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Notification.Builder(context, channel.id)
                        } else {
                            Notification.Builder(context)
                        }
                        val notification = builder
                            .setContentTitle(contentTitle)
                            .setContentText(alert)
                            .setSmallIcon(R.drawable.ic_mirezo)
                            .setLargeIcon(
                                BitmapFactory.decodeResource(
                                    context.resources,
                                    R.drawable.notification_large_icon,
                                )
                            )
                            .setContentIntent(pendingIntent)
                            .build()
                        // Posted under JPush's id, so it takes the place of the notification
                        // cleared above.
                        manager.notify(notificationId, notification)
                        // Only "job" pushes refresh widgets, and only when at least one widget is
                        // placed.
                        if (type == "job") {
                            val appWidgetManager = AppWidgetManager.getInstance(context)
                            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                                ComponentName(context, MireZoWidgetProvider::class.java)
                            )
                            if (appWidgetIds.isNotEmpty()) {
                                MireZoWidgetProvider.updateWidget(context, appWidgetManager, appWidgetIds)
                            }
                        }
                    }
                }
            }
        }
    }

}
