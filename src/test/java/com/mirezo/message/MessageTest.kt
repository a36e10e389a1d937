/*
 * Covers the message centre, the per-type list and the notice detail screen. Messages are seeded
 * through MessageRoutes, and tests assert both what the screens show and what the server records,
 * such as read flags. Lists are forced through layOut, so their rows and the load-more row get
 * bound. The detail screen and the list are linked by a read broadcast, which the notice test
 * follows from one screen to the other.
 */
package com.mirezo.message

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirezo.R
import com.mirezo.ServerTest
import com.mirezo.activity.MessageCenterActivity
import com.mirezo.activity.MessageDetailActivity
import com.mirezo.activity.MessageListActivity
import com.mirezo.adapter.MessageCenterAdapter
import com.mirezo.adapter.MessageListAdapter
import com.mirezo.stubs.server.MessageRoutes
import com.mirezo.task.activity.TaskInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Message centre, message list and notice detail against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessageTest : ServerTest() {
    /**
     * A getter, so it always uses the current server's routes.
     */
    private val messages get() = MessageRoutes.of(server)

    /** Lays the list out on a tall screen, so every row (and the load-more row) is bound. */
    private fun RecyclerView.layOut(): RecyclerView = apply {
        // Exactly 1080 by 4000 pixels, tall enough for the ten-row page plus its footer.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    private fun openList(type: String) = Robolectric.buildActivity(
        MessageListActivity::class.java, Intent(context, MessageListActivity::class.java).putExtra("key_type", type)
    ).setup().get()

    @Test
    fun messageCentreShowsUnreadCountsAndOpensATypesList() {
        signIn()
        messages.add("notice", "停电通知")
        messages.add("notice", "开会通知")
        messages.add("job", "新任务", sourceId = 3)
        val activity = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_message_center)
        val adapter = list.adapter as MessageCenterAdapter
        // Waiting for the notice red dot shows the unread counts have arrived; rows can exist
        // before their counts do.
        waitFor { adapter.data.first { it.type == "notice" }.needShowRedDot }
        // News and sys appear with no messages, so the row types are fixed; they do not come from
        // the seeded data.
        assertEquals(listOf("notice", "job", "news", "sys"), adapter.data.map { it.type })
        assertEquals(listOf("2条未读消息", "1条未读消息", "暂无未读消息", "暂无未读消息"), adapter.data.map { it.notReadMessage })

        // Position 1 is the job row, so its list opens with key_type job.
        list.layOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MessageListActivity::class.java.name, next.component?.className)
        assertEquals("job", next.getStringExtra("key_type"))
    }

    @Test
    fun messageListPagesMarksAllReadAndOpensTheItemsPage() {
        signIn()
        // Twelve job messages with source ids 100 to 111.
        repeat(12) { messages.add("job", "任务 $it", sourceId = 100 + it) }
        val activity = openList("job")
        val list = activity.findViewById<RecyclerView>(R.id.rv_message_list)
        val adapter = list.adapter as MessageListAdapter
        val allRead = activity.findViewById<TextView>(R.id.tv_all_read)
        waitFor { adapter.data.size == 10 }
        // The label counts all 12 unread messages, though only ten rows are loaded.
        assertEquals("全部已读(12)", allRead.text.toString())

        // The load-more row comes into view and asks for page 2.
        list.layOut()
        waitFor { adapter.data.size == 12 }

        allRead.performClick()
        // Once everything is read, the count drops out of the label.
        waitFor { allRead.text.toString() == "全部已读" }
        assertEquals(0, messages.messages.count { it.isRead == 0 })
        assertEquals(true, adapter.data.all { it.isRead == 1 })

        // The newest first: a task message opens the task with its source id.
        list.layOut().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TaskInfoActivity::class.java.name, next.component?.className)
        // Newest first: row 0 is the twelfth message, with id 12 and source id 100 + 11 = 111.
        assertEquals(12, next.getIntExtra("key_id", 0))
        assertEquals(111, next.getIntExtra("key_source_id", 0))
        assertEquals("job", next.getStringExtra("key_type"))
    }

    @Test
    fun noticeDetailRendersTheBodyAndMarksTheListItemRead() {
        signIn()
        // The body is split into views: text, a single space for the br, the image, then the text
        // after it; the div after the paragraph is not shown.
        val notice = messages.add(
            "notice", "停电通知", "<p>明天停电<br><img src=\"${server.url}/a.png\">请做好准备</p><div>不显示</div>"
        )
        val list = openList("notice")
        val listAdapter = list.findViewById<RecyclerView>(R.id.rv_message_list).adapter as MessageListAdapter
        waitFor { listAdapter.data.size == 1 }

        val detail = Robolectric.buildActivity(
            MessageDetailActivity::class.java,
            Intent(context, MessageDetailActivity::class.java).putExtra("key_id", notice.id).putExtra("key_type", "notice")
        ).setup().get()
        val container = detail.findViewById<LinearLayout>(R.id.ll_container)
        // The views are built after the load, so the test waits for all four.
        waitFor { container.childCount == 4 }
        assertEquals("停电通知", detail.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("明天停电", (container.getChildAt(0) as TextView).text.toString())
        assertEquals(" ", (container.getChildAt(1) as TextView).text.toString())
        assertEquals(true, container.getChildAt(2) is ImageView)
        assertEquals("请做好准备", (container.getChildAt(3) as TextView).text.toString())
        // Opening the detail has marked the message read on the server.
        assertEquals(1, notice.isRead)
        // The read broadcast reaches the list, which marks the row and refreshes its label.
        waitFor { listAdapter.data[0].isRead == 1 && list.findViewById<TextView>(R.id.tv_all_read).text.toString() == "全部已读" }
    }

    @Test
    fun aFailedDetailLoadShowsTheEmptyViewAndATapRetries() {
        signIn()
        // No message exists yet, so loading id 1 fails.
        val detail = Robolectric.buildActivity(
            MessageDetailActivity::class.java,
            Intent(context, MessageDetailActivity::class.java).putExtra("key_id", 1).putExtra("key_type", "notice")
        ).setup().get()
        val emptyView = detail.findViewById<View>(R.id.empty_view)
        waitFor { emptyView.visibility == View.VISIBLE }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.nv_scroll).visibility)

        // It is the first message added in this test, and the retry with id 1 finds it.
        messages.add("notice", "补发通知")
        emptyView.performClick()
        waitFor { detail.findViewById<View>(R.id.nv_scroll).visibility == View.VISIBLE }
        assertEquals("补发通知", detail.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun aDetailWithoutAnIdClosesAtOnce() {
        // With no id extra, the screen finishes during setup, and no request is made.
        val controller = Robolectric.buildActivity(MessageDetailActivity::class.java).setup()
        assertEquals(true, controller.get().isFinishing)
        assertEquals(0, server.calls.size)
    }
}
