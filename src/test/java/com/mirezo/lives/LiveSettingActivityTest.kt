/*
 * Drives the live-setting screen under Robolectric against the test server and checks which push
 * screen it opens, and with which extras. Each test builds the screen through setting(), chooses
 * options in its radio groups, taps the complete button and reads the next started intent from the
 * activity's shadow. grant() runs before every test, so camera and audio are always granted and
 * the settings cache always starts empty. The scan test relies on that cache to see a saved choice
 * come back on a second, fresh screen.
 */
package com.mirezo.lives

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.widget.EditText
import android.widget.RadioGroup
import com.blankj.utilcode.util.CacheDiskUtils
import com.mirezo.ServerTest
import com.mirezo.lcps.activity.QrCodeScanActivity
import com.mirezo.lives.activity.LivePushLandscapeActivity
import com.mirezo.lives.activity.LivePushPortraitActivity
import com.mirezo.lives.activity.LiveSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveSettingActivityTest : ServerTest() {

    /**
     * Runs before each test, so the screen is driven with camera and microphone already granted
     * and no permission prompt sits between the click and the next screen.
     */
    @Before
    fun grant() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Clears what an earlier test saved, so each test starts from the screen's defaults;
        // without it, the landscape choice saved by the scan test could leak into the portrait
        // test.
        CacheDiskUtils.getInstance("liveSetting").clear()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners are
     * live when a test clicks them.
     */
    private fun setting() = Robolectric.buildActivity(LiveSettingActivity::class.java).setup().get()

    @Test
    fun serverAddressOpensPortraitScreen() {
        val user = signIn()
        val activity = setting()
        activity.findViewById<android.view.View>(R.id.btn_complete_setting).performClick()
        // The default platform first fetches its address from the server, so the next screen
        // starts only after the reply; reading nextStartedActivity at once could find nothing.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LivePushPortraitActivity::class.java.name, next.component!!.className)
        // The address is the server's reply for the signed-in user, built from that user's id.
        assertEquals("rtmp://127.0.0.1/live/${user.id}", next.getStringExtra("key_publish_url"))
        assertEquals(5, next.getIntExtra("key_platform", 0))
        assertEquals(12, next.getIntExtra("key_resolution", 0))
        // Shows that the address came from the getRtmpUrl call rather than from anything stored on
        // the device.
        assertTrue(server.calls.contains("GET User/getRtmpUrl"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scannedCustomAddressOpensLandscapeScreen() {
        signIn()
        val activity = setting()
        activity.findViewById<RadioGroup>(R.id.rg_live_platform).check(R.id.rb_platform_customize)
        activity.findViewById<RadioGroup>(R.id.rg_video_orientation).check(R.id.rb_landscape)
        activity.findViewById<RadioGroup>(R.id.rg_video_quality).check(R.id.rb_resolution_1080p)
        // The scan button starts the scanner for a result; receiveResult below delivers the
        // scanner's answer as if a scan had finished.
        activity.findViewById<android.view.View>(R.id.ib_scan).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QrCodeScanActivity::class.java.name, scan.intent.component!!.className)
        // The scanned value carries a leading space and another one inside the path; the field
        // shows it unchanged, as the next assertion checks.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("key_url", " rtmp://live.example/app/ key"))
        assertEquals(" rtmp://live.example/app/ key", activity.findViewById<EditText>(R.id.et_custom_rtmp).text.toString())
        activity.findViewById<android.view.View>(R.id.btn_complete_setting).performClick()
        // There is no wait here: a custom address needs no server call, so the push screen is
        // started during the click itself.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LivePushLandscapeActivity::class.java.name, next.component!!.className)
        assertEquals("rtmp://live.example/app/key", next.getStringExtra("key_publish_url"))
        assertEquals(6, next.getIntExtra("key_platform", 0))
        assertEquals(13, next.getIntExtra("key_resolution", 0))
        // The next visit starts on the saved custom address and orientation.
        val again = setting()
        // The field is refilled with the cleaned address, not the raw scanned text, so the value
        // saved is the same one that was sent.
        assertEquals("rtmp://live.example/app/key", again.findViewById<EditText>(R.id.et_custom_rtmp).text.toString())
        assertEquals(R.id.rb_landscape, again.findViewById<RadioGroup>(R.id.rg_video_orientation).checkedRadioButtonId)
    }

    @Test
    fun customAddressMustBeRtmp() {
        // No one is signed in here, because the scheme check refuses the address before any server
        // call would be needed.
        val activity = setting()
        activity.findViewById<RadioGroup>(R.id.rg_live_platform).check(R.id.rb_platform_customize)
        activity.findViewById<EditText>(R.id.et_custom_rtmp).setText("http://live.example/app")
        activity.findViewById<android.view.View>(R.id.btn_complete_setting).performClick()
        // An http address starts nothing and leaves the screen open, so the user can correct it.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }
}
