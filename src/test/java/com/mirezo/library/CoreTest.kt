package com.mirezo.library

import android.net.Uri
import android.view.View
import com.mirezo.ServerTest
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.awaitCommonResponse
import com.mirezo.library.utils.getFileExtension
import com.mirezo.library.utils.setOnline
import com.mirezo.library.widget.CornerImageView
import com.mirezo.library.widget.SquareImageView
import com.mirezo.nextStarted
import com.mirezo.stubs.server.MessageRoutes
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest : ServerTest() {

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
        waitFor { MessageRoutes.of(server).onlineStatus[user.id] == "online" }
    }

    @Test
    fun expiredLoginLogsOutUnlessTheCallerForbidsIt() {
        signIn()
        ApiClient.setToken("expired")
        assertEquals("登录已过期,请重新登录", setOnlineAwaiting(false).errorMsg)
        assertEquals("expired", ApiClient.config.token)
        assertNull(nextStarted())

        setOnlineAwaiting(true)
        assertEquals("", ApiClient.config.token)
        assertEquals("com.mirezo.activity.CheckPhoneActivity", nextStarted()?.component?.className)
    }

    @Test
    fun fileExtensionIsTakenFromTheFileName() {
        assertEquals("mp4", Uri.parse("file:///data/com.mirezo/files/clip.v2.mp4").getFileExtension())
    }

    @Test
    fun imageWidgetsInflateAndShapeThemselves() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.cornerRadius, "8px").build()
        assertEquals(8, CornerImageView(context, attrs).radius)
        val square = SquareImageView::class.java.getConstructor(android.content.Context::class.java,
            android.util.AttributeSet::class.java).newInstance(context, null)
        square.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        assertEquals(120, square.measuredHeight)
    }
}
