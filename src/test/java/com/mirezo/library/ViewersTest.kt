/*
 * Robolectric tests of the viewer screens: the image and video review activities, the web
 * activities, the zooming image view and the test activity. Each activity is built with
 * Robolectric.buildActivity and the key_ extras these screens read, and its result is checked
 * through the shadow's resultCode and resultIntent. Clicks that post work or open dialogs are
 * followed by idling the main looper, so their effects are visible before the assertions. Media
 * and page URLs point at the stub server from ServerTest.
 */
package com.mirezo.library

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.mirezo.ServerTest
import com.mirezo.lastToast
import com.mirezo.library.activity.BaseWebViewActivity
import com.mirezo.library.activity.CommonWebActivity
import com.mirezo.library.activity.MyTestActivity
import com.mirezo.library.activity.ReviewImageActivity
import com.mirezo.library.activity.ReviewVideoActivity
import com.mirezo.library.widget.PinchImageView
import com.mirezo.nextStarted
import com.mirezo.stubs.server.LivesRoutes
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class ViewersTest : ServerTest() {

    /**
     * Builds count distinct image URLs on the stub server, from 0.png to count − 1. An ArrayList
     * is needed because the extra is put as a parcelable array list.
     */
    private fun images(count: Int) = ArrayList((0 until count).map { Uri.parse("${server.url}/img/$it.png") })

    /**
     * setup takes the activity through create, start and resume before the test touches it.
     */
    private fun reviewImages(uris: ArrayList<Uri>, position: Int) = Robolectric.buildActivity(
        ReviewImageActivity::class.java,
        Intent(context, ReviewImageActivity::class.java)
            .putParcelableArrayListExtra("key_uri_list", uris).putExtra("key_position", position)
    ).setup().get()

    /**
     * Deleting takes two clicks, the delete button and then the dialog's positive button. Idling
     * the main looper lets the work posted by the confirmation run.
     */
    private fun deleteShown(activity: Activity) {
        activity.findViewById<View>(R.id.ib_right).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the page counter shown in the title bar.
     */
    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.tv_main_title).text.toString()

    @Test
    fun imageViewerDeletesAndReturnsOriginalPositions() {
        val activity = reviewImages(images(3), 1)
        // Position 1 of 3 is shown one-based as 2 / 3.
        assertEquals("2 / 3", title(activity))
        deleteShown(activity)
        // After the image at index 1 is removed, the former index 2 is shown as the second of two.
        assertEquals("2 / 2", title(activity))
        deleteShown(activity)
        activity.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result holds indices into the list the viewer was given. The second delete removed
        // what was then position 1, but it is reported as 2, its original place.
        assertEquals(arrayListOf(1, 2), shadowOf(activity).resultIntent.getIntegerArrayListExtra("key_delete_index"))
    }

    @Test
    fun deletingTheLastImageClosesWithIt() {
        val activity = reviewImages(images(1), 0)
        deleteShown(activity)
        // Removing the only image finishes the activity at once and reports that index, with no
        // back press.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(arrayListOf(0), shadowOf(activity).resultIntent.getIntegerArrayListExtra("key_delete_index"))
    }

    @Test
    fun reviewOnlyImagesOfferNoDelete() {
        val activity = Robolectric.buildActivity(ReviewImageActivity::class.java,
            Intent(context, ReviewImageActivity::class.java).putParcelableArrayListExtra("key_uri_list", images(2))
                .putExtra("key_is_only_review", true)).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ib_right).visibility)
        activity.onBackPressed()
        // With nothing deleted, the back press returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun imagePageZoomsOnDoubleTap() {
        val parent = FrameLayout(context)
        val view = PinchImageView(context, null)
        parent.addView(view)
        // Measuring and laying out the parent first gives the view its 400 × 400 size before the
        // 200 × 100 bitmap is set.
        parent.measure(exactly(400), exactly(400))
        parent.layout(0, 0, 400, 400)
        view.setImageDrawable(BitmapDrawable(context.resources, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)))
        // Every event lands at the same point, 200, 200, the centre of the view; only the time
        // changes.
        fun touch(action: Int, time: Long) = view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 200f, 200f, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        touch(MotionEvent.ACTION_UP, 50)
        // A single tap leaves the zoom at 1.
        assertEquals(1f, view.zoom)
        touch(MotionEvent.ACTION_DOWN, 150)
        touch(MotionEvent.ACTION_UP, 200)
        // A second tap whose down comes 100 ms after the first up counts as a double tap and
        // raises the zoom to 2.
        assertEquals(2f, view.zoom)
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /**
     * Returns the controller rather than the activity, so tests can drive later lifecycle steps
     * such as destroy.
     */
    private fun reviewVideo(uri: Uri) = Robolectric.buildActivity(
        ReviewVideoActivity::class.java, Intent(context, ReviewVideoActivity::class.java).putExtra("key_uri", uri)
    ).setup()

    @Test
    fun videoViewerPlaysPausesConfirmsAndReports() {
        signIn()
        val uri = Uri.parse("${server.url}/media/clip.mp4")
        val activity = reviewVideo(uri).get()
        val video = shadowOf(activity.findViewById<VideoView>(R.id.vv_review_video))
        assertEquals(uri.toString(), video.videoURIString)
        // setup alone starts playback.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        activity.findViewById<ImageButton>(R.id.ib_play_pause).performClick()
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        activity.findViewById<ImageButton>(R.id.ib_play_pause).performClick()
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // The right button confirms the video: it sets RESULT_OK and returns the same Uri under
        // key_uri.
        activity.findViewById<View>(R.id.ib_right).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(uri, shadowOf(activity).resultIntent.getParcelableExtra<Uri>("key_uri"))

        // A second activity for the same Uri. Leaving it with back makes the server receive a
        // report with module vod and status 1.
        val second = reviewVideo(uri)
        second.get().onBackPressed()
        waitFor { LivesRoutes.of(server).reports.any { it["module"] == "vod" && it["status"] == "1" } }
        second.destroy()
        // destroy must cancel the private progressJob, which is read here by reflection.
        val job = ReviewVideoActivity::class.java.getDeclaredField("progressJob").apply { isAccessible = true }
        assertTrue((job.get(second.get()) as Job).isCancelled)
    }

    @Test
    fun videoThatFailsToLoadIsReported() {
        val activity = reviewVideo(Uri.parse("${server.url}/media/missing.mp4")).get()
        val video = shadowOf(activity.findViewById<VideoView>(R.id.vv_review_video))
        // Calls the error listener the activity registered on the VideoView, as if playback had
        // failed with an I/O error.
        video.onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        assertEquals("网络不太正常", lastToast())
    }

    @Test
    fun webPageShowsItsTitleAndUrl() {
        val url = "${server.url}/page.html"
        val activity = Robolectric.buildActivity(CommonWebActivity::class.java,
            Intent(context, CommonWebActivity::class.java).putExtra("key_url", url).putExtra("key_title", "帮助"))
            .setup().get()
        assertEquals("帮助", title(activity))
        // The WebView is the second child of rootLayout, and its shadow records the last URL
        // loaded into it.
        val webView = activity.findViewById<LinearLayout>(R.id.rootLayout).getChildAt(1) as WebView
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    /**
     * A bare BaseWebViewActivity subclass that supplies only a URL, with no chrome client and no
     * JavaScript interface, so the second assertion below covers what the base class sets by
     * itself.
     */
    class PlainWebActivity : BaseWebViewActivity() {
        override fun getUrl() = "http://127.0.0.1/"
        override fun getWebChromeClient(): WebChromeClient? = null
        override fun getJsInterface(): Any? = null
        override fun getJsInterfaceName(): String? = null
    }

    @Test
    fun webPagesRefuseMixedContent() {
        val common = Robolectric.buildActivity(CommonWebActivity::class.java,
            Intent(context, CommonWebActivity::class.java).putExtra("key_url", "${server.url}/page.html")).setup().get()
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, common.webSettings.mixedContentMode)
        val plain = Robolectric.buildActivity(PlainWebActivity::class.java).setup().get()
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, plain.webSettings.mixedContentMode)
    }

    @Test
    fun refusedAlbumPermissionIsToldNotThrown() {
        val activity = Robolectric.buildActivity(MyTestActivity::class.java).setup().get()
        // The callback gets a refused result with the camera permission denied. The test passes
        // only if this shows a toast instead of throwing.
        MyTestActivity.OpenAlbumCallback(activity).callback(false, listOf(), listOf(), listOf("android.permission.CAMERA"))
        shadowOf(Looper.getMainLooper()).idle()
        // The message is read from tv_toast_error in the custom toast view.
        assertEquals("拒绝权限将无法使用该功能",
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_toast_error).text.toString())
    }

    @Test
    fun testScreenPlaysItsStreamFromTheServer() {
        val activity = Robolectric.buildActivity(MyTestActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_1).performClick()
        // nextStarted returns the intent the click started, which must open ReviewVideoActivity on
        // the server's live stream in review-only mode.
        val next = nextStarted()!!
        assertEquals(ReviewVideoActivity::class.java.name, next.component!!.className)
        assertEquals("${server.url}/live/test_channel.m3u8", next.getParcelableExtra<Uri>("key_uri").toString())
        assertTrue(next.getBooleanExtra("key_is_only_review", false))
    }
}
