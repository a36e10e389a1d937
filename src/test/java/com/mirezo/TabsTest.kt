/*
 * Robolectric tests of the signed-in screens against the local server. They cover the home tab's
 * statistics, task list and unread dot, the work tab's tiles, and the personal centre's head
 * image, location switch and about page. They also cover the product feedback form. Data is set on
 * the server's route objects before a screen launches, and each test then waits for the screen to
 * show it. Picker and crop screens are answered with receiveResult. The uris they return have
 * bytes registered with the shadow content resolver, so the app has something to read and upload.
 */
package com.mirezo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirezo.activity.AboutMirezoActivity
import com.mirezo.activity.MainActivity
import com.mirezo.activity.PersonalCenterActivity
import com.mirezo.activity.ProductFeedbackActivity
import com.mirezo.activity.ScanIndexActivity
import com.mirezo.library.utils.AppSettingManager
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.location.LocationService
import com.mirezo.lives.activity.LiveSettingActivity
import com.mirezo.stubs.server.MessageRoutes
import com.mirezo.stubs.server.WorkRoutes
import com.mirezo.task.activity.TaskListActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class TabsTest : ServerTest() {

    /**
     * Grants both storage permissions on the shadow application, so a permission check on them
     * passes with no dialog.
     */
    private fun grantStorage() = shadowOf(context as Application).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /** Lays [list] out so its rows exist, and returns the row at [position]. */
    private fun row(list: RecyclerView, position: Int): View {
        // The RecyclerView has bound no rows until measured and laid out. It is given exactly 1080
        // px of width and at most 4000 px of height, and findViewHolderForAdapterPosition returns
        // null for any row outside that layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Registers 32 bytes, 0 through 31, as the stream behind uri, so reading it through the
     * content resolver gives data to upload.
     */
    private fun content(uri: Uri) = shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(32) { it.toByte() }))

    @Test
    fun homeTabShowsStatisticsTasksAndUnreadDot() {
        val user = signIn()
        val work = WorkRoutes.of(server)
        // A draft count of 3 is what the manuscript count must show.
        work.stats.getOrPut(user.id) { WorkRoutes.Stats() }.draft = 3
        // With seven tasks the adapter reports 6 items, and the row at position 5 holds the
        // more-tasks view whose text carries the full count 7.
        repeat(7) { work.addTask(user.id, "任务$it", star = 2) }
        // One unread message is what makes the notice red dot visible.
        MessageRoutes.of(server).add("notice", "通知")
        val activity = launch<MainActivity>()
        // The statistics reply is the one waited on; the other views are read right after it.
        waitFor { activity.findViewById<TextView>(R.id.tv_manuscript_count).text == "3" }
        assertTrue(activity.findViewById<TextView>(R.id.tv_welcome).text.endsWith(user.name))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cv_task).visibility)
        val tasks = activity.findViewById<RecyclerView>(R.id.rv_task_list)
        assertEquals(6, tasks.adapter!!.itemCount)
        val more = row(tasks, 5).findViewById<TextView>(R.id.tv_more_task)
        assertEquals("查看全部任务(7)", more.text)
        more.performClick()
        assertEquals(TaskListActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(activity.findViewById<View>(R.id.notice_red_dot).visibility == View.VISIBLE)
    }

    @Test
    fun homeTabRowsShowTheirOwnTypeAndSurviveARebuiltView() {
        val user = signIn()
        val work = WorkRoutes.of(server)
        work.addTask(user.id, "直播任务")
        // A controller is kept instead of launch(), so the test can pause, resume and get the
        // activity again later.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The lambdas look the list up on every call, because detaching and attaching the fragment
        // replaces its views.
        val list = { screen.get().findViewById<RecyclerView>(R.id.rv_task_list) }
        val icon = { row(list(), 0).findViewById<ImageView>(R.id.iv_task_type).drawable }
        waitFor { list().adapter?.itemCount == 1 }
        assertNotNull(icon())
        // The task becomes another type: its row, reused, shows no live icon.
        work.tasks[user.id]!![0] = work.tasks[user.id]!![0] + ("task_type" to 2)
        // Pausing and resuming is expected to make the home tab fetch its tasks again, picking up
        // the changed type.
        screen.pause().resume()
        waitFor { icon() == null }
        // The home view is rebuilt: its new list shows the tasks as well.
        val index = screen.get().supportFragmentManager.findFragmentByTag("index")!!
        // Detach and attach with commitNow destroy and rebuild the fragment's view at once while
        // keeping the fragment; the new list must fill again.
        screen.get().supportFragmentManager.beginTransaction().detach(index).commitNow()
        screen.get().supportFragmentManager.beginTransaction().attach(index).commitNow()
        waitFor { list().adapter?.itemCount == 1 }
    }

    @Test
    fun homeTabWithoutALoginClosesTheScreen() {
        // The base class left no one signed in, so the main screen finishes during setup.
        val activity = launch<MainActivity>()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeTabWarnsAnAccountInArrears() {
        // The flag is set on the server user after sign-in, and the arrears toast shows once the
        // main screen loads that user.
        signIn().inArrears = true
        launch<MainActivity>()
        waitFor { lastToast() == "您当前帐户已欠费,请充值后使用" }
    }

    @Test
    fun workTilesOpenTheirModuleAndReportTheClick() {
        val user = signIn()
        val activity = launch<MainActivity>()
        tap(activity, R.id.rb_work)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wi_task_list).visibility)
        tap(activity, R.id.wi_lives)
        assertEquals(LiveSettingActivity::class.java.name, nextStarted()!!.component!!.className)
        // The click report is sent in the background; the list must hold exactly one pair, this
        // user and live, so no other tile reported.
        waitFor { WorkRoutes.of(server).clicks == listOf(user.id to "live") }
        tap(activity, R.id.ib_scan)
        assertEquals(ScanIndexActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun taskTileHiddenForOtherUserTypes() {
        // The first signIn creates the user and sets its type to 2; the second finds the same user
        // by phone and stores it again, so the stored login carries the new type.
        signIn().userType = 2
        signIn()
        val activity = launch<MainActivity>()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.wi_task_list).visibility)
    }

    @Test
    fun personalCentreChangesTheHeadImage() {
        val user = signIn()
        grantStorage()
        val activity = launch<PersonalCenterActivity>()
        assertEquals(user.name, activity.findViewById<TextView>(R.id.tv_name).text)
        assertEquals("MireZo1.0", activity.findViewById<TextView>(R.id.tv_version).text)
        tap(activity, R.id.iv_head)
        val shadow = shadowOf(activity)
        // The head tap starts a picker for a result; its intent is answered as a pick of one
        // image.
        val picker = shadow.nextStartedActivityForResult
        assertEquals(101, picker.requestCode)
        val picked = Uri.parse("content://media/external/images/media/7")
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("extra_result_selection", arrayListOf(picked)))
        // The picked image goes to the crop action, whose EXTRA_OUTPUT names the uri the cropped
        // image is read from, so bytes are registered there.
        val crop = shadow.nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        content(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, Intent())
        // Two waits: first the server records the new head image, then the stored user info
        // catches up with it.
        waitFor { user.userHeadImg.isNotEmpty() }
        waitFor { UserInfoHolder.userInfo!!.info.userHeadImg == user.userHeadImg }
        // server.calls logs every request the app made, and the upload endpoint must be among
        // them.
        assertTrue(server.calls.any { it.endsWith("Work/imgUploadFile") })
        // With both location permissions granted, turning the switch on saves the setting and
        // starts LocationService.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.findViewById<CompoundButton>(R.id.swt_location).performClick()
        assertTrue(AppSettingManager.locationEnabled)
        assertEquals(LocationService::class.java.name, shadowOf(context as Application).nextStartedService.component!!.className)
        tap(activity, R.id.ll_about_mirezo)
        assertEquals(AboutMirezoActivity::class.java.name, nextStarted()!!.component!!.className)
        // The about screen is launched separately, because nextStarted only hands back its intent.
        val about = launch<AboutMirezoActivity>()
        assertEquals("V1.0", about.findViewById<TextView>(R.id.tv_version).text)
    }

    @Test
    fun aHeadImageChosenAfterAFailedUploadIsTheOneSent() {
        val user = signIn()
        grantStorage()
        val activity = launch<PersonalCenterActivity>()
        val shadow = shadowOf(activity)
        fun pickAndCrop(image: ByteArray) {
            tap(activity, R.id.iv_head)
            val picked = Uri.parse("content://media/external/images/media/7")
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("extra_result_selection", arrayListOf(picked)))
            val crop = shadow.nextStartedActivityForResult.intent
            shadowOf(context.contentResolver).registerInputStream(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, ByteArrayInputStream(image))
            shadow.receiveResult(crop, Activity.RESULT_OK, Intent())
        }
        // The first upload cannot reach the server.
        System.setProperty("mirezo.server", "http://127.0.0.1:1")
        pickAndCrop(ByteArray(32) { 1 })
        // The failure shows a toast; its text is not checked.
        waitFor { lastToast() != null }
        System.setProperty("mirezo.server", server.url)
        pickAndCrop(ByteArray(32) { 2 })
        waitFor { user.userHeadImg.isNotEmpty() }
        // The server keeps uploads under /upload/ plus the file name at the end of the head image
        // path; it must hold the bytes of the second crop, not the first.
        assertArrayEquals(ByteArray(32) { 2 }, server.media["/upload/" + user.userHeadImg.substringAfterLast('/')])
    }

    /**
     * The activity type for launch is taken from the return type.
     */
    private fun feedbackScreen(): ProductFeedbackActivity {
        signIn()
        grantStorage()
        return launch()
    }

    @Test
    fun feedbackUploadsEveryPickedImageThenSubmits() {
        val activity = feedbackScreen()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_select_photo)
        row(grid, 0).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(111, picker.requestCode)
        // Each of the four uris gets 32 bytes registered so it can be read and uploaded.
        val uris = (1..4).map { Uri.parse("content://media/external/images/media/$it").also { uri -> content(uri) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
            .putParcelableArrayListExtra("extra_result_selection", ArrayList(uris)).putExtra("extra_result_restore_thing", Bundle()))
        // Every picked image shows, so each can be seen and removed.
        assertEquals(4, grid.adapter!!.itemCount)
        activity.findViewById<EditText>(R.id.et_description).setText("无法上传")
        tap(activity, R.id.btn_submit_feedback)
        // Each feedback is a triple: its second part is the description and its third the
        // comma-joined image paths, here four.
        val feedbacks = server.users.feedbacks
        waitFor { feedbacks.isNotEmpty() }
        assertEquals("无法上传", feedbacks[0].second)
        assertEquals(4, feedbacks[0].third.split(",").size)
        // The screen finishes itself after a successful submit.
        waitFor { activity.isFinishing }
    }

    @Test
    fun feedbackNeedsTextAndDropsEmoji() {
        val activity = feedbackScreen()
        val description = activity.findViewById<EditText>(R.id.et_description)
        // A single emoji, one surrogate pair, is dropped on input, leaving the field empty and the
        // remaining count at 500.
        description.setText("\uD83D\uDE00")
        assertEquals("", description.text.toString())
        assertEquals("500", activity.findViewById<TextView>(R.id.tv_word_remaining).text)
        tap(activity, R.id.btn_submit_feedback)
        assertEquals("请输入反馈内容", lastToast())
        // With empty text, no request reaches the feedback endpoint and no screen starts.
        assertFalse(server.calls.any { it.contains("productFeedback") })
        assertNull(nextStarted())
    }
}
