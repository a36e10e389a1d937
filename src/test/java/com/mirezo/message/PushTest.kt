/*
 * Drives the app's push handling by sending the broadcast a push library would deliver, then reads
 * the posted notifications through Robolectric's NotificationManager shadow. tap() follows a
 * notification's content intent into ProxyJumpActivity and returns whatever that activity starts
 * next. The tests check the routing: through SplashActivity when the app is not running, straight
 * to the typed page once MainActivity is up, and back to Splash for an unknown type. Extras that
 * are not the expected JSON must post nothing, and a job push must refresh the home-screen widget
 * after the server's tasks change.
 */
package com.mirezo.message

import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.mirezo.R
import com.mirezo.ServerTest
import com.mirezo.activity.MainActivity
import com.mirezo.activity.MessageDetailActivity
import com.mirezo.activity.ProxyJumpActivity
import com.mirezo.activity.SplashActivity
import com.mirezo.appwidget.MireZoWidgetProvider
import com.mirezo.stubs.server.TaskRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A push as JPush hands it on (the NOTIFICATION_RECEIVED broadcast), and its tap through ProxyJumpActivity. */
@RunWith(RobolectricTestRunner::class)
class PushTest : ServerTest() {
    /**
     * A getter, so each use shadows the current NotificationManager instead of keeping one from an
     * earlier test.
     */
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun push(notificationId: Int, extra: String) {
        // setPackage limits delivery of the broadcast to this app's own receivers.
        context.sendBroadcast(
            Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").setPackage(context.packageName)
                .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "通知")
                .putExtra("cn.jpush.android.ALERT", "您有一条新通知")
                .putExtra("cn.jpush.android.EXTRA", extra)
                .putExtra("cn.jpush.android.NOTIFICATION_ID", notificationId)
        )
        // Advances the main looper by 300 ms, so receiver work posted there, delayed posts
        // included, runs before the caller looks at notifications.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Taps the notification: the intent it carries starts ProxyJumpActivity, which starts the next page. */
    private fun tap(notificationId: Int): Intent {
        // savedIntent is the Intent wrapped in the notification's PendingIntent, and it must
        // target ProxyJumpActivity.
        val tap = shadowOf(notifications.getNotification(notificationId).contentIntent).savedIntent
        assertEquals(ProxyJumpActivity::class.java.name, tap.component?.className)
        val proxy = Robolectric.buildActivity(ProxyJumpActivity::class.java, tap).setup().get()
        // The proxy must have finished itself after forwarding, and the notification must already
        // be cancelled.
        assertEquals(true, proxy.isFinishing)
        assertNull(notifications.getNotification(notificationId))
        return shadowOf(proxy).nextStartedActivity
    }

    @Test
    fun aPushIsPostedAndItsTapGoesThroughSplashWhenTheAppIsNotRunning() {
        push(42, """{"type":"notice","param":{"id":"5","sourceId":"0"}}""")
        val notification = notifications.getNotification(42)
        assertEquals("通知", notification.extras.getCharSequence("android.title").toString())
        assertEquals("您有一条新通知", notification.extras.getCharSequence("android.text").toString())

        val next = tap(42)
        assertEquals(SplashActivity::class.java.name, next.component?.className)
        assertEquals("notice", next.getStringExtra("key_type"))
        // The id arrives as the string "5" in the JSON param and must be forwarded as the int
        // extra 5.
        assertEquals(5, next.getIntExtra("key_id", 0))
    }

    @Test
    fun withTheAppRunningATapOpensThePageOfItsType() {
        signIn()
        // With MainActivity created, the tap is expected to skip Splash and open the message page
        // directly.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        push(7, """{"type":"notice","param":{"id":"9","sourceId":"0"}}""")
        val next = tap(7)
        assertEquals(MessageDetailActivity::class.java.name, next.component?.className)
        assertEquals(9, next.getIntExtra("key_id", 0))

        // A type the app doesn't know brings the app back through SplashActivity.
        push(8, """{"type":"promotion","param":{"id":"1","sourceId":"2"}}""")
        assertEquals(SplashActivity::class.java.name, tap(8).component?.className)
    }

    @Test
    fun aPushWithoutTheExpectedJsonIsLeftAlone() {
        // The first extra is not JSON and the second has no param; neither may post a
        // notification.
        push(3, "hello")
        push(4, """{"type":"notice"}""")
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun theWidgetShowsTheWaitingTasksOpensPagesAndIsRefreshedByAJobPush() {
        val user = signIn()
        val tasks = TaskRoutes.of(server)
        tasks.add(user.id, "现场采访")
        tasks.add(user.id, "会议直播")
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(MireZoWidgetProvider::class.java, R.layout.widget_mirezo)
        val widget = { widgets.getViewFor(id) }
        // The widget fills itself from the server asynchronously, so waitFor polls until the count
        // reads 2 for the two tasks added.
        waitFor { widget().findViewById<TextView>(R.id.tv_count).text.toString() == "2" }
        assertEquals(View.VISIBLE, widget().findViewById<View>(R.id.rl_have_task).visibility)
        assertEquals(View.GONE, widget().findViewById<View>(R.id.ll_no_task).visibility)

        // performClick on a widget view fires its click PendingIntent; the activity it starts is
        // read from the application shadow.
        widget().findViewById<View>(R.id.ib_scan_1).performClick()
        val next = shadowOf(context as Application).nextStartedActivity
        assertEquals(ProxyJumpActivity::class.java.name, next.component?.className)
        assertEquals("scan_index", next.getStringExtra("key_type"))

        // Setting status 4, the finished status the task tests use, on every task leaves none
        // waiting, so after the job push the widget must switch to its no-task layout.
        tasks.tasks.forEach { it.status = 4 }
        push(11, """{"type":"job","param":{"id":"3","sourceId":"1"}}""")
        waitFor { widget().findViewById<View>(R.id.ll_no_task).visibility == View.VISIBLE }
        assertEquals(View.GONE, widget().findViewById<View>(R.id.rl_have_task).visibility)
    }
}
