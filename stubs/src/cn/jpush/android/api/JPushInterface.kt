// Stand-in for the JPush SDK (cn.jpush.android), a push service no registry serves: only the
// members the app calls. It receives no pushes; a push reaches the app as the broadcast
// "cn.jpush.android.intent.NOTIFICATION_RECEIVED" with the extras named here.
package cn.jpush.android.api

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import java.util.UUID

object JPushInterface {
    const val EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE"
    const val EXTRA_ALERT = "cn.jpush.android.ALERT"
    const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"

    @JvmStatic
    fun setDebugMode(debug: Boolean) {}

    @JvmStatic
    fun init(context: Context) {
        getRegistrationID(context)
    }

    /** This install's id, made once and kept. */
    @JvmStatic
    fun getRegistrationID(context: Context): String {
        // This id is made here at random and is never empty, whereas JPush gets its id from its
        // servers and gives an empty one until registration there finishes.
        val preferences = context.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE)
        return preferences.getString("registration_id", null)
            ?: UUID.randomUUID().toString().replace("-", "").also {
                preferences.edit().putString("registration_id", it).apply()
            }
    }

    @JvmStatic
    fun cleanTags(context: Context, sequence: Int) {}

    @JvmStatic
    fun clearNotificationById(context: Context, notificationId: Int) {
        NotificationManagerCompat.from(context).cancel(notificationId)
    }
}
