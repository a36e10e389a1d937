/*
 * Robolectric tests of the library layer against the stub server from ServerTest. They cover the
 * online-status call and its expired-login handling, the file helpers, the retry and logging
 * interceptors, the response-envelope callbacks and the shapes of three custom views. Some tests
 * read private fields by reflection, so they depend on field names such as path$delegate and
 * surface staying as they are. Tests that need the server call signIn first and wait on its
 * effects with waitFor.
 */
package com.mirezo.library

import android.graphics.Path
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.blankj.utilcode.util.AppUtils
import com.mirezo.ServerTest
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.CommonResponseCallback
import com.mirezo.library.net.RetryInterceptor
import com.mirezo.library.net.awaitCommonResponse
import com.mirezo.library.utils.getFileExtension
import com.mirezo.library.utils.setOnline
import com.mirezo.library.utils.splitFileFromUri
import com.mirezo.library.widget.CornerImageView
import com.mirezo.library.widget.PlayerView
import com.mirezo.library.widget.SquareImageView
import com.mirezo.nextStarted
import com.mirezo.stubs.server.MessageRoutes
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoreTest : ServerTest() {

    /**
     * Runs the suspend call on MainScope and blocks in waitFor until the coroutine has stored a
     * response, so the test body stays synchronous. The non-null assertion on return holds only
     * because waitFor has returned.
     */
    private fun setOnlineAwaiting(allowLogout: Boolean): CommonResponse<String> {
        var response: CommonResponse<String>? = null
        MainScope().launch {
            response = ApiClient.commonApi.setOnlineStatus("online").awaitCommonResponse<String>(allowLogout)
        }
        waitFor { response != null }
        return response!!
    }

    @Test
    fun setOnlineMarksTheSignedInUserOnline() {
        val user = signIn()
        setOnline()
        // The check is made on the server side: MessageRoutes records a status per user id, and
        // waitFor polls until setOnline's request has arrived.
        waitFor { MessageRoutes.of(server).onlineStatus[user.id] == "online" }
    }

    @Test
    fun expiredLoginLogsOutUnlessTheCallerForbidsIt() {
        signIn()
        // The stub server does not accept this token, so the next call fails with the
        // expired-login error.
        ApiClient.setToken("expired")
        assertEquals("登录已过期,请重新登录", setOnlineAwaiting(false).errorMsg)
        assertEquals("expired", ApiClient.config.token)
        assertNull(nextStarted())

        // The allowLogout=false call has to come first, because the true call clears the token and
        // starts CheckPhoneActivity.
        setOnlineAwaiting(true)
        assertEquals("", ApiClient.config.token)
        assertEquals("com.mirezo.activity.CheckPhoneActivity", nextStarted()?.component?.className)
    }

    @Test
    fun fileExtensionIsTakenFromTheFileName() {
        // Only the text after the last dot counts: clip.v2.mp4 gives mp4, and a name with no dot
        // gives an empty extension.
        assertEquals("mp4", Uri.parse("file:///data/com.mirezo/files/clip.v2.mp4").getFileExtension())
        assertEquals("", Uri.parse("file:///data/com.mirezo/files/clip").getFileExtension())
    }

    @Test
    fun splittingGoesOnPastAShortRead() {
        val uri = Uri.parse("content://com.mirezo.test/clip.mp4")
        // The stream holds 3 MiB but returns at most 1000 bytes per read, so every read is short.
        shadowOf(context.contentResolver).registerInputStream(uri, object : ByteArrayInputStream(ByteArray(3 shl 20)) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1000))
        })
        val parts = splitFileFromUri(uri, File(context.cacheDir, "parts").apply { mkdirs() })
        // Parts of 2 MiB and 1 MiB mean each part is filled across thousands of short reads rather
        // than cut at the first one.
        assertEquals(listOf(2L shl 20, 1L shl 20), parts.map { it.length() })
    }

    @Test
    fun everyFailedRequestIsRetriedOnce() {
        var sent = 0
        // RetryInterceptor(1) sits before the counting interceptor, so a retry passes through the
        // counter again; the counter answers 500 every time, so no attempt succeeds.
        val client = OkHttpClient.Builder().addInterceptor(RetryInterceptor(1)).addInterceptor { chain ->
            sent++
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(500).message("")
                .body("".toResponseBody()).build()
        }.build()
        repeat(2) { client.newCall(Request.Builder().url(server.url).build()).execute().close() }
        // Two calls, each sent once and retried once, give 2 × 2 = 4 sends.
        assertEquals(4, sent)
    }

    @Test
    fun aReleaseBuildLogsNoHeadersOrBodies() {
        // This pins the precondition that the app counts as a release build; the level check below
        // means something only under it.
        assertFalse(AppUtils.isAppDebug())
        val client = ApiClient.retrofit.callFactory() as OkHttpClient
        // single() also fails when there is no logging interceptor or more than one.
        assertEquals(HttpLoggingInterceptor.Level.NONE, client.interceptors.filterIsInstance<HttpLoggingInterceptor>().single().level)
    }

    @Test
    fun envelopeDataIsParsedIntoTheCallbacksType() {
        val call = ApiClient.commonApi.setOnlineStatus("online")
        fun envelope(data: String) = """{"code":200,"errorCode":0,"errorMessage":"","data":$data}"""
        var number: Any? = null
        object : CommonResponseCallback<Int>(Int::class.java) {
            override fun onSuccess(data: Int) { number = data }
            /**
             * Storing the error message in number makes a failed parse show up as a String
             * mismatch in the assertion below.
             */
            override fun onError(errorMsg: String, logout: Boolean) { number = errorMsg }
        }.onResponse(call, retrofit2.Response.success<String?>(envelope("5")))
        assertEquals(5, number)
        var error: Exception? = null
        object : CommonCallback<Int>() {
            override fun onSuccess(data: Int) {}
            override fun onError(e: Exception) { error = e }
        }.onResponse(call, retrofit2.Response.success(envelope("\"abc\"")))
        assertEquals("返回数据格式异常", error?.message)
    }

    @Test
    fun imageWidgetsInflateAndShapeThemselves() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.cornerRadius, "8px").build()
        val corner = CornerImageView(context, attrs)
        assertEquals(8, corner.radius)
        corner.layout(0, 0, 50, 50)
        // Laying out twice with different sizes checks that the clip path follows the latest size,
        // 120 × 80, and does not keep the 50 × 50 from the first layout.
        corner.layout(0, 0, 120, 80)
        // The path sits behind a lazy delegate, so the test reads the backing field path$delegate
        // and takes its value.
        val clip = (CornerImageView::class.java.getDeclaredField("path\$delegate").apply { isAccessible = true }
            .get(corner) as Lazy<*>).value as Path
        assertEquals(RectF(0f, 0f, 120f, 80f), RectF().also { clip.computeBounds(it, true) })
        val square = SquareImageView::class.java.getConstructor(android.content.Context::class.java,
            android.util.AttributeSet::class.java).newInstance(context, null)
        square.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        // With an exact width of 120 and an exact height of 40, the measured height is 120, so
        // height follows width.
        assertEquals(120, square.measuredHeight)
    }

    @Test
    fun playerViewTakesANewSurfaceForEachTexture() {
        // The listener of the TextureView at child 0 owns the Surface, and its private field
        // surface is read by reflection.
        val listener = (PlayerView(context).getChildAt(0) as TextureView).surfaceTextureListener!!
        val surface = listener.javaClass.getDeclaredField("surface").apply { isAccessible = true }
        listener.onSurfaceTextureAvailable(SurfaceTexture(1), 100, 100)
        val first = surface.get(listener) as Surface
        listener.onSurfaceTextureDestroyed(SurfaceTexture(1))
        listener.onSurfaceTextureAvailable(SurfaceTexture(2), 100, 100)
        // Once the texture is destroyed the old Surface is no longer valid, and the next available
        // texture gets a new Surface object.
        assertFalse(first.isValid)
        assertNotSame(first, surface.get(listener))
    }
}
