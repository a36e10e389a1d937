/*
 * Exercises the task screens and three home-screen widgets against the stub API server from
 * ServerTest, seeding tasks through TaskRoutes and counting requests in server.calls. The list and
 * history tests check paging in tens and that each endpoint is hit once per load. A race test
 * checks that a refresh throws away a late page-2 reply. The detail test follows a task through
 * its map marker, the navigation choice with and without a map app installed, and the read
 * broadcast for its message. Widget tests build views through the AppWidgetManager shadow, wait
 * for their asynchronous loads, and check that a failed refresh keeps the last content.
 */
package com.mirezo.task

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.MapView
import com.mirezo.ServerTest
import com.mirezo.library.widget.CustomActionBar
import com.mirezo.stubs.server.ApiServer
import com.mirezo.stubs.server.MessageRoutes
import com.mirezo.stubs.server.TaskRoutes
import com.mirezo.task.activity.TaskHistoryActivity
import com.mirezo.task.activity.TaskInfoActivity
import com.mirezo.task.activity.TaskListActivity
import com.mirezo.task.adapter.TaskHistoryAdapter
import com.mirezo.task.adapter.TaskListAdapter
import com.mirezo.task.appwidget.NearTaskWidgetProvider
import com.mirezo.task.appwidget.RunTaskWidgetProvider
import com.mirezo.task.appwidget.WaitTaskWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Tasks: the list and history, a task's detail with its map and navigation, and the three widgets. */
@RunWith(RobolectricTestRunner::class)
class TaskTest : ServerTest() {
    /**
     * A getter, so each use binds to the current test's server.
     */
    private val routes get() = TaskRoutes.of(server)

    /**
     * Runs every task already due on the paused main looper without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Creating the widget runs the provider's update; the returned view is the one first inflated,
     * and later updates apply to it unless recreation is turned on, as in
     * aFailedRefreshKeepsTheWaitWidgetsTasks.
     */
    private fun widget(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int): View {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(provider, layout)
        return widgets.getViewFor(id)
    }

    @Test
    fun listAndHistoryLoadOnceAndOpenTheDetail() {
        val user = signIn()
        // Twelve tasks with pages of ten: the first load shows 10 and load-more adds the remaining
        // 2.
        repeat(12) { routes.add(user.id, "任务$it") }
        // Status 4 keeps this task out of the list and puts it only in history, as the later
        // history size of 1 shows.
        routes.add(user.id, "已完成", status = 4) { cooperation = "张三" }
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_task_list)
        val adapter = list.adapter as TaskListAdapter
        waitFor { adapter.data.size == 10 }
        // Exactly one list request shows the first page was not fetched twice while the activity
        // was set up.
        assertEquals(1, server.calls.count { it.endsWith("Task/list") })
        adapter.loadMoreModule.loadMoreToLoading()
        waitFor { adapter.data.size == 12 }

        // Idling lets RecyclerView lay out its rows; findViewHolderForAdapterPosition returns null
        // for a row that is not bound.
        idle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = nextStarted()!!
        assertEquals(TaskInfoActivity::class.java.name, detail.component!!.className)
        // Row 0 carries source id 12, the last of the twelve added, so the list is newest first.
        assertEquals(12, detail.getIntExtra("key_source_id", 0))

        // The action bar's right button must start the history page; Robolectric records that
        // start but does not run the activity, so it is built separately next.
        activity.findViewById<CustomActionBar>(R.id.action_bar).findViewById<View>(R.id.ib_right).performClick()
        assertEquals(TaskHistoryActivity::class.java.name, nextStarted()!!.component!!.className)
        val history = Robolectric.buildActivity(TaskHistoryActivity::class.java).setup().get()
        val historyAdapter = history.findViewById<RecyclerView>(R.id.rv_task_history).adapter as TaskHistoryAdapter
        waitFor { historyAdapter.data.size == 1 }
        assertEquals("已完成", historyAdapter.data.single().name)
        assertEquals(1, server.calls.count { it.endsWith("Task/historyList") })
    }

    @Test
    fun aRefreshDropsTheReplyOfALoadMoreStillUnderWay() {
        val user = signIn()
        repeat(12) { routes.add(user.id, "任务$it") }
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.rv_task_list).adapter as TaskListAdapter
        waitFor { adapter.data.size == 10 }
        val shown = ArrayList<Int>()
        // Records the adapter size on each full data change, so a late page-2 append would show up
        // as 12 next to the refresh's 10.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { shown.add(adapter.data.size) }
        })
        // Page 2 is asked for; before its reply is handled, the user pulls to refresh.
        adapter.loadMoreModule.loadMoreToLoading()
        // Idling sends the load-more request while its reply is still unhandled.
        idle()
        activity.onRefresh()
        // Three list calls are the first page, the load-more and the refresh; once all have come
        // back, the only full change recorded must be the refresh's 10, with the newest task on
        // top again.
        waitFor { server.calls.count { it.endsWith("Task/list") } == 3 && shown.contains(10) }
        assertEquals(listOf(10), shown)
        assertEquals("任务11", adapter.data.first().name)
    }

    @Test
    fun detailShowsTheTaskOnTheMapNavigatesAndMarksTheMessageRead() {
        val user = signIn()
        // Coordinates and address feed the map marker and the navigation URI checked below.
        val task = routes.add(user.id, "现场报道") { latitude = "30.5"; longitude = "114.3"; address = "会展中心"; star = 2 }
        val message = MessageRoutes.of(server).add("job", "新任务", sourceId = task.id)
        val read = ArrayList<Intent>()
        // The page reports a read message through a local broadcast; catching it shows the message
        // id was passed on.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { read.add(intent) }
        }, IntentFilter("com.mirezo.notification.MESSAGE_READ"))
        val intent = Intent(context, TaskInfoActivity::class.java).putExtra("key_source_id", task.id).putExtra("key_id", message.id)
        val activity = Robolectric.buildActivity(TaskInfoActivity::class.java, intent).setup().get()
        // Both the task title and the read broadcast come in asynchronously, so they are awaited
        // together.
        waitFor { activity.findViewById<TextView>(R.id.tv_title).text == "现场报道" && read.isNotEmpty() }
        assertEquals(1, message.isRead)
        assertEquals(message.id, read.single().getIntExtra("key_id", 0))

        val map = activity.findViewById<MapView>(R.id.mv_task_location).map
        // A delta of 1e-9 allows for rounding when the string coordinates are parsed to double.
        assertEquals(30.5, map.markers.single().position!!.latitude, 1e-9)
        assertEquals(114.3, map.cameraTarget!!.longitude, 1e-9)

        // No map app installed: only a notice.
        val navigation = activity.findViewById<ImageButton>(R.id.ib_navigation)
        navigation.performClick()
        idle()
        // The notice is read from the app's own toast layout, not from plain toast text.
        assertEquals("\u8bf7\u5148\u5b89\u88c5\u7b2c\u4e09\u65b9\u5bfc\u822a\u8f6f\u4ef6",
            ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_toast_error)?.text?.toString())
        // With nothing able to navigate, no choice dialog may open.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)

        // Once that package is installed, a click opens a confirm dialog, and its positive button
        // launches navigation.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        navigation.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val route = nextStarted()!!
        // The launch must target that package with its own URI scheme and carry the task's
        // latitude as dlat.
        assertEquals("com.autonavi.minimap", route.`package`)
        assertEquals("androidamap", route.data!!.scheme)
        assertEquals("30.5", route.data!!.getQueryParameter("dlat"))

        activity.findViewById<Button>(R.id.btn_execute).performClick()
        // Execute starts an activity in another module, so only its class name is compared.
        assertEquals("com.mirezo.lives.activity.LiveSettingActivity", nextStarted()!!.component!!.className)
    }

    @Test
    fun widgetsShowTheirTasksAndOpenThem() {
        val user = signIn()
        // Status 1 tasks feed the near and wait widgets and status 2 the run widget, as the checks
        // below show.
        val near = routes.add(user.id, "附近", status = 1) { latitude = "30.5"; longitude = "114.3"; address = "会展中心"; star = 3 }
        routes.add(user.id, "进行中", status = 2) { content = "采访嘉宾" }

        val nearView = widget(NearTaskWidgetProvider::class.java, R.layout.widget_near_task)
        // The near widget must ask the stub for a static map image of the task's location.
        waitFor { server.calls.any { it.endsWith("/v3/staticmap") } }
        waitFor { nearView.findViewById<TextView>(R.id.tv_address).text == "会展中心" }
        assertEquals(View.GONE, nearView.findViewById<View>(R.id.tv_empty_info).visibility)
        nearView.findViewById<View>(R.id.tv_read_detail).performClick()
        val open = nextStarted()!!
        // Widget clicks go through ProxyJumpActivity, carrying the type and source id, rather than
        // straight to the detail page.
        assertEquals("com.mirezo.activity.ProxyJumpActivity", open.component!!.className)
        assertEquals("job", open.getStringExtra("key_type"))
        assertEquals(near.id, open.getIntExtra("key_source_id", 0))

        val runView = widget(RunTaskWidgetProvider::class.java, R.layout.widget_run_task)
        waitFor { runView.findViewById<TextView>(R.id.tv_content).text == "采访嘉宾" }

        val waitView = widget(WaitTaskWidgetProvider::class.java, R.layout.widget_wait_task)
        waitFor { waitView.findViewById<TextView>(R.id.tv_count).text == "1" }
        assertEquals("附近", waitView.findViewById<TextView>(R.id.tv_wait_task_1).text)
        // Star 3 on the one waiting task gives a three-star count of 1.
        assertEquals("1", waitView.findViewById<TextView>(R.id.tv_three_star_count).text)
        waitView.findViewById<View>(R.id.tv_task_list).performClick()
        assertEquals("task_list", nextStarted()!!.getStringExtra("key_type"))
    }

    @Test
    fun aFailedRefreshKeepsTheWaitWidgetsTasks() {
        val user = signIn()
        routes.add(user.id, "附近", status = 1) { star = 3 }
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // The host builds the widget afresh from each update, as a launcher does after a restart.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = widgets.createWidget(WaitTaskWidgetProvider::class.java, R.layout.widget_wait_task)
        waitFor { widgets.getViewFor(id).findViewById<TextView>(R.id.tv_count).text == "1" }

        // From here on, every component list request fails with an API error.
        server.route("Task/listOfComponent") { throw ApiServer.ApiError(1, "服务器繁忙") }
        // Calling onUpdate directly forces a second fetch, which the call count of 2 confirms.
        widgets.getAppWidgetProviderFor(id).onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(id))
        waitFor { server.calls.count { it.endsWith("Task/listOfComponent") } == 2 }
        // Runs the looper again and again over about a second, so any failure handling has time to
        // touch the widget before it is read.
        repeat(50) { idle(); Thread.sleep(20) }
        val view = widgets.getViewFor(id)
        // The host rebuilds the view from each update, so these values remain only if the failed
        // refresh either sent no update or sent the last content again.
        assertEquals("1", view.findViewById<TextView>(R.id.tv_count).text)
        assertEquals("附近", view.findViewById<TextView>(R.id.tv_wait_task_1).text)
    }

    @Test
    fun aWidgetWithoutTasksShowsItsEmptyState() {
        signIn()
        val runView = widget(RunTaskWidgetProvider::class.java, R.layout.widget_run_task)
        val empty = runView.findViewById<TextView>(R.id.tv_empty_info)
        // The run widget must show its empty text when no task is running; the call check shows
        // that this followed a real fetch.
        waitFor { empty.text == context.getString(R.string.no_run_task) }
        assertEquals(View.VISIBLE, empty.visibility)
        assertTrue(server.calls.any { it.endsWith("Task/listOfComponent") })
    }
}
