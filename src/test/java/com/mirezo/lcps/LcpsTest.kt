/*
 * Robolectric tests of co-hosting against local routes. The address screen takes a pasted or
 * scanned join address and checks it with the server. The passcode screen opens the play screen or
 * the error page. The play screen pushes the user's own stream, pulls the mix over WebRTC
 * signalling sockets, keeps the session alive and shows the director's tally. Play screens are
 * collected so the after-step ends any left open, then closes the signalling route and clears the
 * websocket property. A class-level step starts a local MQTT broker for the tally.
 */
package com.mirezo.lcps

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.mirezo.ServerTest
import com.mirezo.lcps.activity.LcpsErrorActivity
import com.mirezo.lcps.activity.LcpsPasswordActivity
import com.mirezo.lcps.activity.LcpsPlayActivity
import com.mirezo.lcps.activity.LcpsSettingActivity
import com.mirezo.lcps.activity.QrCodeScanActivity
import com.mirezo.lcps.dms.LcpsTallyDMS
import com.mirezo.lcps.dms.TallyColor
import com.mirezo.lcps.lcps.LcpsPullEngine
import com.mirezo.lcps.lcps.LcpsPushEvent
import com.mirezo.lcps.lcps.LcpsPushSocket
import com.mirezo.lcps.webrtc.WebRTCFactoryManager
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.response.UserInfo
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.stubs.server.LcpsRoutes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class LcpsTest : ServerTest() {

    private val lcps get() = LcpsRoutes.last!!
    /**
     * Room 1001 must exist in the routes; the !! fails the test otherwise.
     */
    private val room get() = lcps.rooms[1001]!!
    private val app get() = context as Application

    private val screens = ArrayList<ActivityController<LcpsPlayActivity>>()

    private fun next(): Intent? = shadowOf(app).nextStartedActivity

    /** Signs in, and puts the user where UserInfoHolder reads it (its SPUtils outlives each test's app). */
    private fun signedIn() {
        // Stores the info again with the token taken from the interceptor, so the stored token is
        // the one requests carry.
        val user = signIn()
        UserInfoHolder.saveUserInfo(server.gson.fromJson(server.gson.toJson(
            mapOf("token" to ApiClient.tokenInterceptor.token, "info" to user.info)), UserInfo::class.java))
    }

    @After
    fun stopSignalling() {
        // Only screens not yet destroyed are taken through pause, stop and destroy, so a screen a
        // test already ended is not ended twice.
        screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        LcpsRoutes.last?.close()
        System.clearProperty("mirezo.ws")
    }

    // ---- address (LcpsSettingActivity) -------------------------------------------------------

    @Test
    fun pastedAddressIsCheckedAndLeadsToThePasscodeWithTheSwitches() {
        signIn()
        // The paste button reads this clip; its id and stream parameters become the key_id and
        // key_stream extras checked below.
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("url", "https://lcps.example/join?id=1001&stream=2"))
        val activity = Robolectric.buildActivity(LcpsSettingActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btn_paste).performClick()
        // The update button turns visible only once the server has accepted the address, so this
        // waits on that check.
        waitFor { activity.findViewById<View>(R.id.btn_update).visibility == View.VISIBLE }
        // The microphone is switched off and video left on, and the next intent must carry both
        // states.
        activity.findViewById<SwitchCompat>(R.id.swt_microphone).isChecked = false
        activity.findViewById<Button>(R.id.btn_complete_setting).performClick()
        val next = next()!!
        assertEquals(LcpsPasswordActivity::class.java.name, next.component!!.className)
        assertEquals("1001", next.getStringExtra("key_id"))
        assertEquals("2", next.getStringExtra("key_stream"))
        assertFalse(next.getBooleanExtra("key_audio_state", true))
        assertTrue(next.getBooleanExtra("key_video_state", false))
        assertTrue("POST Work/checkLianmaiUrlValid" in server.calls)
    }

    @Test
    fun anAddressTheServerRefusesIsNotTaken() {
        signIn()
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("url", "https://lcps.example/join?id=1001&stream=9"))
        val activity = Robolectric.buildActivity(LcpsSettingActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btn_paste).performClick()
        // The route refuses stream 9; once the check has been made, complete starts nothing and
        // the update button stays hidden.
        waitFor { "POST Work/checkLianmaiUrlValid" in server.calls }
        activity.findViewById<Button>(R.id.btn_complete_setting).performClick()
        assertNull(next())
        assertTrue(activity.findViewById<View>(R.id.btn_update).visibility != View.VISIBLE)
    }

    @Test
    fun scannedAddressComesBackFromTheScanner() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val setting = Robolectric.buildActivity(LcpsSettingActivity::class.java).setup().get()
        setting.findViewById<Button>(R.id.btn_scan).performClick()
        val scan = shadowOf(setting).nextStartedActivityForResult
        assertEquals(QrCodeScanActivity::class.java.name, scan.intent.component!!.className)
        // The scanner is built from the same intent, its text field filled and confirmed, and its
        // result handed back to the setting screen with receiveResult.
        val scanner = Robolectric.buildActivity(QrCodeScanActivity::class.java, scan.intent).setup().get()
        scanner.findViewById<EditText>(R.id.et_qr_content).setText("https://lcps.example/join?id=1001&stream=1")
        scanner.findViewById<Button>(R.id.btn_qr_confirm).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        shadowOf(setting).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        setting.findViewById<Button>(R.id.btn_complete_setting).performClick()
        assertEquals("1", next()!!.getStringExtra("key_stream"))
    }

    // ---- passcode (LcpsPasswordActivity) ------------------------------------------------------

    private fun enterPasscode(code: String): LcpsPasswordActivity {
        signIn()
        val intent = Intent(context, LcpsPasswordActivity::class.java)
            .putExtra("key_id", "1001").putExtra("key_stream", "0").putExtra("key_audio_state", false)
        val activity = Robolectric.buildActivity(LcpsPasswordActivity::class.java, intent).setup().get()
        Thread.sleep(600) // the screen drops a second submission within 500 ms of the last click anywhere
        // No button is pressed after this: setting the text is what submits the code.
        activity.findViewById<EditText>(R.id.et_lcps_pass).setText(code)
        return activity
    }

    @Test
    fun rightPasscodeOnALiveRoomOpensTheCoHostingScreen() {
        enterPasscode("1234")
        // peek leaves the intent in place for next() to take.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val next = next()!!
        assertEquals(LcpsPlayActivity::class.java.name, next.component!!.className)
        // The room's host, topic and sub key from the tool info are passed on as extras.
        assertEquals(room.host, next.getStringExtra("key_url"))
        assertEquals("0", next.getStringExtra("key_stream"))
        assertEquals(room.topic, next.getStringExtra("key_topic"))
        assertEquals(room.subKey, next.getStringExtra("key_sub_key"))
        assertFalse(next.getBooleanExtra("key_audio_state", true))
        assertTrue("GET Lcps/getToolInfo" in server.calls)
    }

    @Test
    fun wrongPasscodeClearsTheFieldAndGoesNoFurther() {
        val activity = enterPasscode("0000")
        waitFor { "POST /console/lcpsApp/verifyPassword" in server.calls }
        waitFor { activity.findViewById<EditText>(R.id.et_lcps_pass).text.isEmpty() }
        // A wrong code stops at the server's check: the tool info is never fetched and no screen
        // starts.
        assertFalse("GET Lcps/getToolInfo" in server.calls)
        assertNull(next())
    }

    @Test
    fun aRoomThatIsNotLiveShowsTheErrorPageWhoseButtonClosesIt() {
        // A room that is not live sends the passcode step to the error page instead of the play
        // screen.
        room.isLive = 0
        enterPasscode("1234")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val next = next()!!
        assertEquals(LcpsErrorActivity::class.java.name, next.component!!.className)
        val error = Robolectric.buildActivity(LcpsErrorActivity::class.java, next).setup().get()
        assertEquals("当前连麦导播台已关闭", error.findViewById<TextView>(R.id.tv_error_info).text.toString())
        error.findViewById<Button>(R.id.btn_exit).performClick()
        assertTrue(error.isFinishing)
    }

    // ---- co-hosting (LcpsPlayActivity) --------------------------------------------------------

    private fun play(stream: String = "0", audio: Boolean = true, ws: String = lcps.ws.url): ActivityController<LcpsPlayActivity> {
        signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The play screen's signalling sockets connect to whatever this property names.
        System.setProperty("mirezo.ws", ws)
        lcps.current = room
        val intent = Intent(context, LcpsPlayActivity::class.java).putExtra("key_stream", stream)
            .putExtra("key_url", room.host).putExtra("key_topic", room.topic).putExtra("key_sub_key", room.subKey)
            .putExtra("key_audio_state", audio).putExtra("key_video_state", true)
        // Added to screens so the after-step ends it if the test does not.
        return Robolectric.buildActivity(LcpsPlayActivity::class.java, intent).setup().also { screens.add(it) }
    }

    /**
     * Socket threads write the log, so it is read under its own lock; this counts the entries
     * equal to entry.
     */
    private fun count(entry: String) = synchronized(lcps.ws.log) { lcps.ws.log.count { it == entry } }

    @Test
    fun coHostingPushesPullsLaysOutTheMixKeepsAliveAndHangsUp() {
        // Inputs 1 and 2 are already published and 0 is in preview, so the own stream joins them
        // and the tally starts green.
        room.published.addAll(listOf(1, 2))
        room.preview.add(0)
        val controller = play(audio = false)
        val activity = controller.get()
        // push: published and answered; pull: the mix offered and answered; the controller on air
        waitFor { count("push _offer") == 1 && count("pull _answer") == 1 && room.mcu != null }
        assertTrue(0 in room.published)
        assertTrue(server.users.byPhone("13800000000")!!.phone in lcps.living)
        // the mic stays off as set up, though the track was made later; the button turns it on
        assertFalse(activity.pushEngine!!.audioTrack!!.enabled())
        // Sleeps past the 500 ms in which a second click is dropped.
        Thread.sleep(600)
        activity.findViewById<View>(R.id.ib_microphone).performClick()
        assertTrue(activity.pushEngine!!.audioTrack!!.enabled())
        // the layout: own input and the director's silent or hidden, the two others tiled
        assertEquals(JsonParser.parseString("[[640,360,640,360,0,0],[0,0,312,172,1,100],[328,0,312,172,1,100]," +
            "[640,360,640,360,0,0],[640,360,640,360,0,100]]"), room.mcu!!["mix"])
        waitFor { activity.remoteAdapter?.data == listOf(0) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_nobody).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_dots).visibility)
        // The voice icon is tinted white while the microphone state is shown.
        assertEquals(activity.getColor(R.color.white), activity.findViewById<ImageView>(R.id.iv_voice).imageTintList!!.defaultColor)
        // the tally from getConfig: in preview
        waitFor { activity.findViewById<LinearLayout>(R.id.ll_info).backgroundTintList?.defaultColor == TallyColor.GREEN.argb }
        // keep-alive, 3 s after the start
        waitFor { "POST Lcps/keepLiving" in server.calls }
        // hang up: confirm, and everything is let go
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The controller is ended here by hand, so the after-step's filter skips it.
        controller.pause().stop().destroy()
        // stopLiving sent, input 0 unpublished and no roles left on the socket show the hang-up
        // let everything go.
        waitFor { "POST Lcps/stopLiving" in server.calls && 0 !in room.published && lcps.ws.roles.isEmpty() }
        assertFalse(server.users.byPhone("13800000000")!!.phone in lcps.living)
    }

    @Test
    fun reconnectStartsAfreshAndHidesTheButtonOnceConnected() {
        val activity = play().get()
        waitFor { count("pull _answer") == 1 && count("push _offer") == 1 }
        val reconnect = activity.findViewById<View>(R.id.ib_reconnect)
        reconnect.performClick()
        // A reconnect sets up both sockets again: offers, answers and subscribe messages reach two
        // each, and the button hides once connected.
        waitFor { count("pull _answer") == 2 && count("push _offer") == 2 && reconnect.visibility == View.GONE }
        assertFalse(activity.reconnectState)
        assertEquals(2, count("new StartSubscribeMessage"))
    }

    @Test
    fun anUnreachableSignallingAddressIsRetriedWithANewSocket() {
        // Exceptions from background threads are collected instead of being printed, and the old
        // handler is put back in finally, so a crash on a socket thread fails the test.
        val uncaught = java.util.Collections.synchronizedList(ArrayList<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            // Binding port 0 picks a free port, and use closes it again, so nothing listens there.
            val closedPort = java.net.ServerSocket(0).use { it.localPort }
            val activity = play(ws = "http://127.0.0.1:$closedPort").get()
            val first = activity.controller!!.webSocket
            // A new socket object must replace the first after the failure; identity, not
            // equality, is compared.
            waitFor { activity.controller!!.webSocket !== first }
            // A further 500 ms gives any late failure on the old socket's threads time to reach
            // the handler.
            Thread.sleep(500)
            assertEquals(emptyList<Throwable>(), uncaught.toList())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun aTapWhereNoPictureLiesLeavesPagingOn() {
        room.published.add(1)
        val activity = play().get()
        waitFor { room.mcu != null }
        val pager = activity.findViewById<ViewPager2>(R.id.vp_remote)
        activity.onWindowFocusChanged(true)
        // The one tile is at the top left of the mix; its bottom right is empty.
        val x = pager.x + pager.width * 0.9f
        val y = pager.y + pager.height * 0.9f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down then up at one point with the same event time, so this is a tap with no
            // movement.
            activity.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))
        }
        // No tile is enlarged, and the pager still pages on swipes.
        assertEquals(-1, activity.controller!!.enlargeIndex)
        assertTrue(pager.isUserInputEnabled)
    }

    @Test
    fun signallingSocketsThatFailToConnectTryAgain() {
        System.setProperty("mirezo.ws", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        val pullErrors = AtomicInteger()
        val pushErrors = AtomicInteger()
        // The last lambda is the error callback; each failed connect counts one.
        val pull = LcpsPullEngine(WebRTCFactoryManager().peerConnectionFactory, room.host, "0", {}, {}) { pullErrors.incrementAndGet() }
        val push = LcpsPushSocket("0", room.host, object : LcpsPushEvent {
            override fun onError(t: Throwable) { pushErrors.incrementAndGet() }
            override fun closePeer(id: String) {}
            override fun addRemoteIceCandidate(id: String, iceCandidate: IceCandidate) {}
            override fun setRemoteSdp(id: String, sdp: SessionDescription) {}
            override fun createPeerConnection(id: String, iceServers: JsonArray) {}
        }).apply { connect() }
        // The first attempt fails at once; the retry 3 s later fails again.
        waitFor { pullErrors.get() >= 2 && pushErrors.get() >= 2 }
        pull.socket!!.close()
        push.close()
    }

    @Test
    fun aMixWithSoundOnlyIsPlayedWithoutAPicture() {
        System.setProperty("mirezo.ws", lcps.ws.url)
        val pull = LcpsPullEngine(WebRTCFactoryManager().peerConnectionFactory, room.host, "0", {}, {}, null)
        // An offer with one sendonly audio section and no video, so the engine ends with an audio
        // track and no video track.
        pull.onRemoteOffer(SessionDescription(SessionDescription.Type.OFFER, "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=mixer\r\n" +
            "t=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendonly\r\na=msid:mcu0 audio0\r\n"))
        waitFor { pull.remoteAudioTrack != null }
        assertNull(pull.remoteVideoTrack)
        pull.socket!!.close()
    }

    @Test
    fun theDirectorsEventsEndTheSessionOnTheErrorPage() {
        play()
        // Waits until the play screen has joined as controller 0 before the server forces it
        // offline.
        waitFor { lcps.ws.roles.containsValue("controller 0") }
        lcps.ws.forceOffline(0)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("您已被管理员强制下线,\n如有问题请联系相关人员", next()!!.getStringExtra("key_error"))
    }

    @Test
    fun aMixThatDoesNotExistEndsTheSession() {
        // The route has no mix for stream 7, so the session ends on the error page.
        play(stream = "7")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val next = next()!!
        assertEquals(LcpsErrorActivity::class.java.name, next.component!!.className)
        assertEquals("没有这路混流", next.getStringExtra("key_error"))
    }

    @Test
    fun tallyFollowsTheDirectorOverMqtt() {
        val activity = play().get()
        // Both the tally object initialised and its MQTT client connected.
        waitFor { LcpsTallyDMS.initialized && LcpsTallyDMS.mqttManager.isConnected() }
        Thread.sleep(300) // the subscription is made once connected
        // light sends the tally: program alone turns the bar red, and neither program nor preview
        // turns it gray.
        lcps.light(room, 0, program = true, preview = false)
        waitFor { activity.findViewById<LinearLayout>(R.id.ll_info).backgroundTintList?.defaultColor == TallyColor.RED.argb }
        lcps.light(room, 0, program = false, preview = false)
        waitFor { activity.findViewById<LinearLayout>(R.id.ll_info).backgroundTintList?.defaultColor == TallyColor.GRAY.argb }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun broker() {
            // A broker on this machine for the tally; one already running keeps the port.
            runCatching { ProcessBuilder("mosquitto", "-p", "1883", "-d").start().waitFor() }
        }
    }
}
