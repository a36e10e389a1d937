/*
 * Robolectric tests of the live push screens in portrait and landscape. They cover starting a
 * push, reacting to push events, the control and beauty panels, closing, and the DMS link that
 * brings tally colour and viewer comments over MQTT. Activities are built with the extras the push
 * screens read: platform, resolution, publish URL and local recording. Clicks go through a helper
 * that idles the main looper after each one. The DMS tests start a local mosquitto broker on port
 * 1883 as a separate process, and must stop it and wait for it to exit before the next test starts
 * its own.
 */
package com.mirezo.lives

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.mirezo.ServerTest
import com.mirezo.library.net.response.UserInfo
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.ClickUtils
import com.mirezo.dms.MqttManager
import com.mirezo.lives.activity.LivePushLandscapeActivity
import com.mirezo.lives.activity.LivePushPortraitActivity
import com.mirezo.lives.dms.LivePushDMS
import com.mirezo.lives.dms.LivePushSubscriber
import com.mirezo.lives.net.response.Comment
import com.mirezo.lives.utils.TallyColor
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LivePushTest : ServerTest() {

    /**
     * Builds and sets up a push activity of the given type with default extras.
     * LivePushLandscapeActivity fits the type bound, so both screens share this helper and its
     * click extension.
     */
    private fun <T : LivePushPortraitActivity> push(
        type: Class<T>, url: String = "rtmp://127.0.0.1/live/1", platform: Int = 6, recording: Boolean = false
    ): T = Robolectric.buildActivity(
        type, Intent(context, type).putExtra("key_platform", platform).putExtra("key_resolution", 12)
            .putExtra("key_publish_url", url).putExtra("key_local_recording", recording)
    ).setup().get()

    private fun LivePushPortraitActivity.click(id: Int) {
        // Clearing lastClickTime before every click keeps each click from being measured against
        // the previous one, so quick successive clicks all take effect.
        ClickUtils.lastClickTime = 0L
        findViewById<View>(id).performClick()
        // Idling runs whatever the click posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startIsRefusedWithoutALicence() {
        signIn()
        val activity = push(LivePushPortraitActivity::class.java)
        activity.click(R.id.ll_action)
        // The toast comes from the failed start attempt, so the test waits for it before checking
        // that nothing is pushing.
        waitFor { ShadowToast.getLatestToast() != null }
        assertFalse(activity.pusher.isPushing)
        assertEquals(
            "推流失败,请提交反馈告知官方人员:-5",
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_toast_error).text.toString()
        )
    }

    @Test
    fun withoutBluetoothAStartAndAPushErrorAreHandled() {
        signIn()
        // With no Bluetooth adapter the start must still fail the same way and show the same
        // toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val activity = push(LivePushPortraitActivity::class.java)
        activity.click(R.id.ll_action)
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(
            "推流失败,请提交反馈告知官方人员:-5",
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_toast_error).text.toString()
        )
        // The SDK reports the network gone: the live stops.
        activity.onPushEvent(-1307, null)
        // The tally view is hidden once the live stops.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_tally).visibility)
    }

    @Test
    fun portraitControls() {
        signIn()
        val activity = push(LivePushPortraitActivity::class.java)
        activity.click(R.id.ib_voice)
        activity.click(R.id.ib_flash_light)
        assertTrue(activity.pusher.isMuted)
        assertTrue(activity.pusher.isFlashOn)
        activity.click(R.id.ib_switch_camera)
        // Switching to the front camera turns the flash off and disables the flash button.
        assertTrue(activity.pusher.isFrontCamera)
        assertFalse(activity.pusher.isFlashOn)
        assertFalse(activity.findViewById<View>(R.id.ib_flash_light).isEnabled)
        activity.click(R.id.ib_auto_focus)
        assertFalse(activity.autoFocus)
        activity.click(R.id.ib_beauty)
        // While the beauty panel is open it replaces the control panel.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rg_beauty_panel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_control_panel).visibility)
        activity.findViewById<View>(R.id.rb_beauty_severe).performClick()
        // The severe beauty option sets beauty level 9.
        assertEquals(9f, activity.pusher.beautyManager.beautyLevel)
        activity.click(R.id.iv_beauty_close)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_control_panel).visibility)
        activity.findViewById<View>(R.id.rb_filter_warm).performClick()
        // The warm filter sets a filter strength of 0.3.
        assertEquals(0.3f, activity.pusher.beautyManager.filterStrength)
        // Custom addresses have no comments.
        activity.click(R.id.ib_comments)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rv_comments).visibility)
    }

    @Test
    fun landscapeTogglesPanelsAndCloses() {
        signIn()
        val activity = push(LivePushLandscapeActivity::class.java)
        // The landscape screen swaps its action panel for the bitrate panel, and closing the
        // bitrate panel brings the action panel back.
        activity.click(R.id.ib_bitrate_adjust)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_bitrate_panel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_action_panel).visibility)
        activity.click(R.id.iv_bitrate_close)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_action_panel).visibility)
        activity.click(R.id.ib_voice)
        assertTrue(activity.pusher.isMuted)
        activity.click(R.id.ib_turn_off)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankAddressFinishes() {
        // With no extras the publish address is blank, and create alone is enough for the activity
        // to finish; destroy then tears it down.
        val controller = Robolectric.buildActivity(
            LivePushPortraitActivity::class.java, Intent(context, LivePushPortraitActivity::class.java)
        ).create()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun tallyAndCommentsArriveOverDmsInEachSession() {
        val user = signIn()
        // UserInfoHolder keeps the preferences of the first test's application, so the user is handed over directly.
        UserInfoHolder.saveUserInfo(GsonUtils.fromJson(server.gson.toJson(mapOf("token" to "t", "info" to user.info)), UserInfo::class.java))
        // mosquitto runs as a child process and may not be listening yet, so the connect below is
        // retried inside waitFor until it succeeds.
        val broker = ProcessBuilder("mosquitto", "-p", "1883").start()
        val client = MqttClient("tcp://127.0.0.1:1883", "lives-test", MemoryPersistence())
        try {
            waitFor { runCatching { client.connect() }.isSuccess }
            // A second push session in the same process hears the same topics again.
            repeat(2) {
                // Built directly rather than through push, with platform 5 and no resolution or
                // recording extras.
                val session = Robolectric.buildActivity(LivePushPortraitActivity::class.java,
                    Intent(context, LivePushPortraitActivity::class.java).putExtra("key_platform", 5)
                        .putExtra("key_publish_url", "rtmp://127.0.0.1/live/1")).setup()
                val activity = session.get()
                val tally = activity.findViewById<TextView>(R.id.tv_tally)
                waitFor {
                    // The message is published again on every poll because it is not retained, so
                    // a copy sent before the activity subscribes is lost. The payload sets tally
                    // status 2 and names this user's comments topic; the tally must turn red.
                    client.publish("source_info_${user.id}", """{"tallyStatus":2,"dmsTopic":["comments_${user.id}"]}""".toByteArray(), 1, false)
                    tally.backgroundTintList?.defaultColor == TallyColor.RED.colorValue
                }
                val comments = activity.findViewById<RecyclerView>(R.id.rv_comments)
                waitFor {
                    // Publishes on the topic named in the source-info message, repeated for the
                    // same reason, until the comment list's adapter holds an item.
                    client.publish("comments_${user.id}", """{"id":1,"userNick":"观众","filterContent":"你好","msgType":1}""".toByteArray(), 1, false)
                    comments.adapter!!.itemCount > 0
                }
                // The session is torn down fully before the next round, which must then receive
                // the same topics again.
                session.pause().stop().destroy()
            }
        } finally {
            client.disconnectForcibly()
            broker.destroy()
            broker.waitFor() // the next test's broker takes the port
        }
    }

    @Test
    fun closingDmsStopsItsRetry() {
        val user = signIn()
        UserInfoHolder.saveUserInfo(GsonUtils.fromJson(server.gson.toJson(mapOf("token" to "t", "info" to user.info)), UserInfo::class.java))
        // A broker is running at the usual address, so a retry that was not cancelled would find
        // it and connect, which would fail the final assertion.
        val broker = ProcessBuilder("mosquitto", "-p", "1883").start()
        try {
            // No broker at 127.0.0.2: the first connection fails and a retry waits 3.5 s.
            System.setProperty("mirezo.server", "http://127.0.0.2")
            LivePushDMS.initDMS(context as Application, object : LivePushSubscriber {
                override fun onCommentReceived(comment: Comment) {}
                override fun onTallyChanged(tallyColor: TallyColor) {}
            })
            // Closing after 1 s falls inside the 3.5 s wait before the retry.
            Thread.sleep(1_000)
            LivePushDMS.closeDMS()
            // The server address is restored before the retry would fire, so a retry still pending
            // would reach a working address.
            System.setProperty("mirezo.server", server.url)
            // 1 s plus 4 s puts the check 5 s after init, past the point where the retry would
            // have run.
            Thread.sleep(4_000)
            assertFalse(MqttManager.getInstance().isConnected())
        } finally {
            broker.destroy()
            broker.waitFor() // the next test's broker takes the port
        }
    }
}
