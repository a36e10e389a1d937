package com.mirezo.lives

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.mirezo.ServerTest
import com.mirezo.library.net.response.UserInfo
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.ClickUtils
import com.mirezo.lives.activity.LivePushLandscapeActivity
import com.mirezo.lives.activity.LivePushPortraitActivity
import androidx.work.WorkManager
import com.mirezo.lives.utils.Action
import com.mirezo.lives.utils.InsertVideoIntoDCIMWorker
import com.mirezo.lives.utils.TallyColor
import com.mirezo.stubs.server.LivesRoutes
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LivePushTest : ServerTest() {

    private fun <T : LivePushPortraitActivity> push(
        type: Class<T>, url: String = "rtmp://127.0.0.1/live/1", platform: Int = 6, recording: Boolean = false
    ): T = Robolectric.buildActivity(
        type, Intent(context, type).putExtra("key_platform", platform).putExtra("key_resolution", 12)
            .putExtra("key_publish_url", url).putExtra("key_local_recording", recording)
    ).setup().get()

    private fun LivePushPortraitActivity.click(id: Int) {
        ClickUtils.lastClickTime = 0L
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun LivePushPortraitActivity.start() {
        click(R.id.ll_action)
        waitFor { pusher.isPushing && action == Action.Pause }
    }

    private val live get() = LivesRoutes.of(server).liveOf(server.users.byPhone("13800000000")!!.id)

    @Test
    fun portraitStartsPausesResumesAndStops() {
        signIn()
        val activity = push(LivePushPortraitActivity::class.java)
        activity.start()
        assertTrue(live.living)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_tally).visibility)
        waitFor { live.heartbeats.isNotEmpty() }
        activity.click(R.id.ll_action)
        assertFalse(activity.pusher.isPushing)
        assertEquals(Action.Resume, activity.action)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_mask).visibility)
        activity.click(R.id.ll_action)
        assertTrue(activity.pusher.isPushing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.view_mask).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("3000 kbps", activity.findViewById<TextView>(R.id.tv_speed).text.toString())
        activity.click(R.id.ib_turn_off)
        confirm()
        waitFor { activity.isFinishing }
        assertFalse(live.living)
        assertFalse(activity.pusher.isPushing)
        assertEquals("1", LivesRoutes.of(server).reports.last()["status"])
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
        assertTrue(activity.pusher.isFrontCamera)
        assertFalse(activity.pusher.isFlashOn)
        assertFalse(activity.findViewById<View>(R.id.ib_flash_light).isEnabled)
        activity.click(R.id.ib_auto_focus)
        assertFalse(activity.autoFocus)
        activity.click(R.id.ib_beauty)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rg_beauty_panel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_control_panel).visibility)
        activity.findViewById<View>(R.id.rb_beauty_severe).performClick()
        assertEquals(9f, activity.pusher.beautyManager.beautyLevel)
        activity.click(R.id.iv_beauty_close)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_control_panel).visibility)
        activity.findViewById<View>(R.id.rb_filter_warm).performClick()
        assertEquals(0.3f, activity.pusher.beautyManager.filterStrength)
        // Custom addresses have no comments.
        activity.click(R.id.ib_comments)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rv_comments).visibility)
        // A fixed bitrate while pushing restarts the push with it.
        activity.start()
        activity.findViewById<CompoundButton>(R.id.swt_auto_bitrate).isChecked = false
        assertEquals("1500kbps", activity.findViewById<TextView>(R.id.tv_bitrate).text.toString())
        waitFor { activity.pusher.isPushing && !activity.resumePending }
        assertEquals(Action.Pause, activity.action)
        activity.click(R.id.ib_screen)
        assertTrue(activity.pusher.isPaused)
    }

    @Test
    fun landscapeStartsTogglesPanelsAndStops() {
        signIn()
        val activity = push(LivePushLandscapeActivity::class.java)
        activity.click(R.id.ib_bitrate_adjust)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_bitrate_panel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_action_panel).visibility)
        activity.click(R.id.iv_bitrate_close)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_action_panel).visibility)
        activity.start()
        activity.click(R.id.ib_voice)
        assertTrue(activity.pusher.isMuted)
        activity.click(R.id.ll_action)
        assertEquals(Action.Resume, activity.action)
        activity.click(R.id.ib_turn_off)
        confirm()
        waitFor { activity.isFinishing }
        assertFalse(live.living)
    }

    @Test
    fun blankAddressFinishes() {
        val controller = Robolectric.buildActivity(
            LivePushPortraitActivity::class.java, Intent(context, LivePushPortraitActivity::class.java)
        ).create()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun errorStopsLiveAndReportsIt() {
        signIn()
        val activity = push(LivePushPortraitActivity::class.java, url = "srt://127.0.0.1/live/1")
        activity.click(R.id.ll_action)
        waitFor { LivesRoutes.of(server).reports.isNotEmpty() }
        val report = LivesRoutes.of(server).reports.last()
        assertEquals("0", report["status"])
        assertTrue(report["msg"]!!.contains("PUSH_ERR_INVALID_ADDRESS"))
        assertFalse(live.living)
        assertEquals(Action.Play, activity.action)
        assertFalse(activity.isFinishing)
        activity.click(R.id.ib_turn_off)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bluetoothHeadsetSwitchesVolumeType() {
        signIn()
        val activity = push(LivePushPortraitActivity::class.java)
        activity.start()
        fun send(intent: Intent) {
            context.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        assertEquals(1, activity.config.volumeType)
        send(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        assertEquals(2, activity.config.volumeType)
        send(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED))
        assertEquals(1, activity.config.volumeType)
    }

    @Test
    fun recordingGoesToGalleryWorkerAndShortOneIsDropped() {
        signIn()
        val activity = push(LivePushPortraitActivity::class.java, recording = true)
        activity.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        activity.onPushEvent(-1307, null)
        // Five seconds or more: the recording is handed to the gallery worker.
        waitFor {
            WorkManager.isInitialized() &&
                WorkManager.getInstance(context).getWorkInfosByTag(InsertVideoIntoDCIMWorker::class.java.name).get().isNotEmpty()
        }
        val dir = File(activity.externalCacheDir, "LiveRecord")
        activity.start()
        activity.onPushEvent(-1307, null)
        waitFor { dir.listFiles()!!.none { it.name.endsWith(".jpg") } }
        assertTrue(dir.listFiles()!!.size <= 1)
    }

    @Test
    fun tallyAndCommentsArriveOverDms() {
        val user = signIn()
        // UserInfoHolder keeps the preferences of the first test's application, so the user is handed over directly.
        UserInfoHolder.saveUserInfo(GsonUtils.fromJson(server.gson.toJson(mapOf("token" to "t", "info" to user.info)), UserInfo::class.java))
        val broker = ProcessBuilder("mosquitto", "-p", "1883").start()
        val client = MqttClient("tcp://127.0.0.1:1883", "lives-test", MemoryPersistence())
        try {
            waitFor { runCatching { client.connect() }.isSuccess }
            val activity = push(LivePushPortraitActivity::class.java, platform = 5)
            val tally = activity.findViewById<TextView>(R.id.tv_tally)
            waitFor {
                client.publish("source_info_${user.id}", """{"tallyStatus":2,"dmsTopic":["comments_${user.id}"]}""".toByteArray(), 1, false)
                tally.backgroundTintList?.defaultColor == TallyColor.RED.colorValue
            }
            val comments = activity.findViewById<RecyclerView>(R.id.rv_comments)
            waitFor {
                client.publish("comments_${user.id}", """{"id":1,"userNick":"观众","filterContent":"你好","msgType":1}""".toByteArray(), 1, false)
                comments.adapter!!.itemCount > 0
            }
            activity.finish()
        } finally {
            client.disconnectForcibly()
            broker.destroy()
        }
    }
}
