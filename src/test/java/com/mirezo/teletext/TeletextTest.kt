/*
 * Covers teletext rooms against the stub API server and a local mosquitto broker: list paging and
 * freezing, creating a room with a crop step and cover upload, editing that keeps the old cover,
 * and the room page's timeline with text, image and video posts, audits, deletion and re-editing.
 * A broker is started before and stopped after every test because the room page takes live updates
 * from it. Helpers open a room by intent, hand picked files back as an activity result and drive
 * row menus and confirm dialogs, while TeletextRoutes and UploadRoutes show what reached the
 * server.
 */
package com.mirezo.teletext

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mirezo.ServerTest
import com.blankj.utilcode.util.GsonUtils
import com.mirezo.dms.MqttManager
import com.mirezo.library.net.response.UserInfo
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.stubs.server.ApiServer
import com.mirezo.stubs.server.TeletextRoutes
import com.mirezo.stubs.server.UploadRoutes
import com.mirezo.teletext.activity.CreateTeletextRoomActivity
import com.mirezo.teletext.activity.TeletextRoomActivity
import com.mirezo.teletext.activity.TeletextRoomListActivity
import com.mirezo.teletext.adapter.ReportAdapter
import com.mirezo.teletext.adapter.TeletextListAdapter
import com.mirezo.teletext.subscriber.ChooseItemType
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.Socket

/** Teletext rooms: the room list, creating and editing a room, and the room page with its reports. */
@RunWith(RobolectricTestRunner::class)
class TeletextTest : ServerTest() {
    /**
     * A getter, so each use binds to the current test's server.
     */
    private val routes get() = TeletextRoutes.of(server)
    private var broker: Process? = null

    /** The room page's live updates need the message bus: Debian's mosquitto on the port the code names. */
    @Before
    fun startBroker() {
        // Unlike MqttManagerTest, a fixed port is used, because the code connects to that port
        // itself.
        broker = ProcessBuilder("mosquitto", "-p", "1883").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // start() returns before the broker listens, so this waits until a TCP connect succeeds.
        waitFor { runCatching { Socket("127.0.0.1", 1883).close() }.isSuccess }
    }

    @After
    fun stopBroker() {
        // The shared manager is closed first, so the next test starts without this test's session.
        MqttManager.instance.close()
        broker?.destroy()
        broker?.waitFor()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun signInUser() = signIn()

    /**
     * Idles first so that a toast shown from a posted callback exists; returns the text of the
     * error layout, or null when there is no toast or it lacks that view.
     */
    private fun errorToast(): String? {
        idle()
        return ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_toast_error)?.text?.toString()
    }

    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Taps [position] of the menu that the row's more button opened. */
    private fun chooseMenu(row: View, position: Int) {
        row.findViewById<View>(R.id.ib_more).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // Depth-first search for the first ListView inside the popup's content, since the menu's
        // list can sit inside other layouts.
        fun find(view: View): ListView? = view as? ListView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val list = find(popup.contentView)!!
        // performItemClick with a null view runs the list's item listener for that position.
        list.performItemClick(null, position, 0)
    }

    /**
     * Presses the positive button of the latest dialog; throws ClassCastException if that dialog
     * is not an AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun openRoom(room: TeletextRoutes.Room): TeletextRoomActivity {
        // Room id and title are the extras the list page sends, as
        // roomListPagesOpensAndFreezesRooms checks.
        val intent = Intent(context, TeletextRoomActivity::class.java).putExtra("key_id", room.id).putExtra("key_title", room.title)
        return Robolectric.buildActivity(TeletextRoomActivity::class.java, intent).setup().get()
    }

    private fun reports(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rv_report).adapter as ReportAdapter

    /**
     * Idles so the adapter binds, then returns the row's view; the !! throws if that position is
     * not laid out.
     */
    private fun row(activity: Activity, position: Int): View {
        idle()
        return activity.findViewById<RecyclerView>(R.id.rv_report).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun pick(activity: Activity, vararg files: File) {
        // Imitates the picker's result: file URIs under extra_result_selection with request code
        // 101, the same code the create test uses for picking.
        val data = Intent().putParcelableArrayListExtra("extra_result_selection", ArrayList(files.map { Uri.fromFile(it) }))
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, data)
    }

    private fun file(activity: Activity, name: String, size: Int) =
        File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    private fun publish(activity: Activity) = activity.findViewById<Button>(R.id.btn_publish).performClick()

    @Test
    fun roomListPagesOpensAndFreezesRooms() {
        val user = signInUser()
        // Twelve rooms come as a page of 10 and then 2 more.
        repeat(12) { routes.addRoom(user.id, "直播间$it") }
        val activity = Robolectric.buildActivity(TeletextRoomListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_teletext)
        val adapter = list.adapter as TeletextListAdapter
        waitFor { adapter.data.size == 10 }
        adapter.loadMoreModule.loadMoreToLoading()
        waitFor { adapter.data.size == 12 }

        idle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val room = nextStarted()!!
        assertEquals(TeletextRoomActivity::class.java.name, room.component!!.className)
        // Row 0 is room 12, whose title ends in 11, so rooms are listed newest first.
        assertEquals(12, room.getIntExtra("key_id", 0))
        assertEquals("直播间11", room.getStringExtra("key_title"))

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ib_more).performClick()
        // This row menu is a ListPopupWindow, unlike the report rows' popup that chooseMenu
        // searches; item 0 here freezes the room.
        shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow.performItemClick(0)
        confirm()
        waitFor { adapter.data.size == 11 }
        // Freezing takes the room out of the list, 12 down to 11, and flags it on the stub.
        assertTrue(routes.rooms.single { it.id == 12 }.frozen)
    }

    @Test
    fun createRoomCropsAndUploadsItsCover() {
        signIn()
        val intent = Intent(context, CreateTeletextRoomActivity::class.java).putExtra("key_action", "action_new")
        val controller = Robolectric.buildActivity(CreateTeletextRoomActivity::class.java, intent).setup()
        val activity = controller.get()
        val title = activity.findViewById<EditText>(R.id.et_teletext_title)
        title.setText("长".repeat(70))
        // Seventy characters are cut to 60, so the field limits the title's length.
        assertEquals(60, title.text.length)
        title.setText("早间新闻")
        // No cover yet: nothing is sent.
        activity.findViewById<Button>(R.id.btn_complete_setting).performClick()
        // With no cover, the complete button sends no create request.
        assertFalse(server.calls.any { it.endsWith("createLive") })

        val picked = Uri.parse("content://media/external/images/media/7")
        // The system crop, as a phone has it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent("com.android.camera.action.CROP").setDataAndType(picked, "image/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.camera"; name = "CropImage" } })
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("extra_result_selection", arrayListOf(picked)))
        // Picking with a resolvable crop activity must start the crop for exactly the picked URI.
        val crop = nextStarted()!!
        assertEquals("com.android.camera.action.CROP", crop.action)
        assertEquals(picked, crop.data)
        // The app names its output URI in EXTRA_OUTPUT; 2048 bytes of 7 are served from there as
        // the cropped image.
        val cover = crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(activity.contentResolver).registerInputStreamSupplier(cover) { ByteArrayInputStream(ByteArray(2048) { 7 }) }
        // Request code 102 is the crop's result; RESULT_OK with no data means the image is at the
        // output URI.
        shadowOf(activity).callOnActivityResult(102, Activity.RESULT_OK, null)
        // Picking again and cancelling that crop keeps the cover cropped before.
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("extra_result_selection", arrayListOf(picked)))
        // A cancelled crop must leave the earlier crop as the cover.
        shadowOf(activity).callOnActivityResult(102, Activity.RESULT_CANCELED, null)

        activity.findViewById<Button>(R.id.btn_complete_setting).performClick()
        waitFor { routes.rooms.isNotEmpty() }
        // Exactly one upload, of the 2048 cropped bytes, shows the cancelled second crop neither
        // replaced nor added a cover.
        val saved = UploadRoutes.of(server).images.entries.single()
        assertEquals(2048, saved.value.size)
        // The cover URL is the stub's upload prefix plus the key the image was stored under.
        assertEquals("https://files.service.example/upload/${saved.key}", routes.rooms.single().coverImg)
        assertEquals("早间新闻", routes.rooms.single().title)
        waitFor { activity.isFinishing }
        // The page finishes with RESULT_OK after the room is created.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun editingARoomWithoutANewCoverKeepsTheOldOne() {
        val user = signInUser()
        val room = routes.addRoom(user.id, "旧标题", "https://files.service.example/upload/old.jpg")
        // Edit mode reads id, title and cover from a nested Bundle under key_extras.
        val extras = Bundle().apply { putInt("key_id", room.id); putString("key_title", room.title); putString("key_cover", room.coverImg) }
        val intent = Intent(context, CreateTeletextRoomActivity::class.java).putExtra("key_action", "action_edit").putExtra("key_extras", extras)
        val activity = Robolectric.buildActivity(CreateTeletextRoomActivity::class.java, intent).setup().get()
        val title = activity.findViewById<EditText>(R.id.et_teletext_title)
        assertEquals("旧标题", title.text.toString())
        title.setText("新标题")
        activity.findViewById<Button>(R.id.btn_complete_setting).performClick()
        waitFor { room.title == "新标题" }
        assertEquals("https://files.service.example/upload/old.jpg", room.coverImg)
        // An unchanged cover causes no image upload, and the stored URL stays as it was.
        assertFalse(server.calls.any { it.endsWith("imgUploadFile") })
    }

    @Test
    fun roomPageLoadsItsTimelineAndPostsText() {
        val user = signInUser()
        val room = routes.addRoom(user.id, "两会")
        // Eleven published reports make a first page of 10 and one more on load-more.
        repeat(11) { routes.addReport(room, "来稿$it", status = 1) }
        val activity = openRoom(room)
        val adapter = reports(activity)
        waitFor { adapter.data.size == 10 }
        adapter.loadMoreModule.loadMoreToLoading()
        waitFor { adapter.data.size == 11 }

        // Neither text nor media: nothing is sent.
        publish(activity)
        // Empty text with no media gives this error toast and sends no publish request.
        assertEquals("请输入内容或选择图片、视频", errorToast())
        assertFalse(server.calls.any { it.endsWith("publishTw") })

        activity.findViewById<EditText>(R.id.et_text).setText("开幕")
        publish(activity)
        // After a post the timeline reloads from page one, so its size drops back to 10 with the
        // new post first, and the input is cleared.
        waitFor { adapter.data.size == 10 && adapter.data.first().content == "开幕" }
        assertEquals("开幕", routes.reports.last().content)
        assertEquals("", activity.findViewById<EditText>(R.id.et_text).text.toString())
    }

    @Test
    fun imagesAreUploadedThenPublished() {
        val user = signInUser()
        val room = routes.addRoom(user.id, "图集")
        val activity = openRoom(room)
        pick(activity, file(activity, "a.jpg", 1000), file(activity, "b.jpg", 2000))
        // Two images and the add tile.
        assertEquals(listOf(1, 1, 0), activity.chooseAdapter.data.map { it.itemType })
        publish(activity)
        waitFor { routes.reports.isNotEmpty() }
        val report = routes.reports.single()
        // Type 1 marks an image report; its origin URLs must be exactly those of the uploaded
        // images.
        assertEquals(1, report.type)
        assertEquals(UploadRoutes.of(server).images.keys.map { "https://files.service.example/upload/$it" }.toSet(),
            report.imgList.map { it["origin"] }.toSet())
        // Upload records come after publishing, one for each image, all with mssType 3.
        waitFor { UploadRoutes.of(server).records.size == 2 }
        assertEquals(setOf(3), UploadRoutes.of(server).records.map { it.mssType }.toSet())
    }

    @Test
    fun aVideoIsUploadedInPartsRecordedAndPublished() {
        val user = signInUser()
        val room = routes.addRoom(user.id, "视频")
        val activity = openRoom(room)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        // Mapping mp4 to video/mp4 lets the app treat the file as a video.
        pick(activity, file(activity, "v.mp4", 3 * 1024 * 1024))
        // One video leaves no add tile.
        assertEquals(listOf(2), activity.chooseAdapter.data.map { it.itemType })
        publish(activity)
        waitFor { routes.reports.isNotEmpty() }
        val report = routes.reports.single()
        // Type 2 marks a video report, and its video URL must come from the video service.
        assertEquals(2, report.type)
        assertTrue(report.video.startsWith("https://vod.aodianyun.com/"))
        // The one upload's parts must add up to exactly 3 × 1024 × 1024 = 3145728 bytes, so no
        // part was lost or sent twice.
        assertEquals(3 * 1024 * 1024, UploadRoutes.of(server).parts.values.single().values.sumOf { it.size })
        waitFor { UploadRoutes.of(server).records.isNotEmpty() }
        assertEquals(report.video, UploadRoutes.of(server).records.single().videoUrl)
        // The video's record carries the same URL as the report, with mssType 1.
        assertEquals(1, UploadRoutes.of(server).records.single().mssType)
    }

    @Test
    fun aFailedPartStopsTheVideoPost() {
        val user = signInUser()
        val room = routes.addRoom(user.id, "视频")
        // Every part upload answers Flag 500 with a message, and the app must show that message as
        // its error toast.
        server.route("/v2/DVR.UploadPart") { ApiServer.Raw("""{"Flag":500,"FlagString":"分片存储失败"}""") }
        val activity = openRoom(room)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        pick(activity, file(activity, "v.mp4", 1024))
        publish(activity)
        waitFor { errorToast() == "分片存储失败" }
        assertFalse(server.calls.any { it.endsWith("publishTw") })
        // After the failure the video is still the only chosen item, as a local video.
        assertEquals(ChooseItemType.LOCAL_VIDEO, activity.chosenItems.single().type)
    }

    @Test
    fun above150MegabytesTheUserIsAskedFirst() {
        val user = signInUser()
        val activity = openRoom(routes.addRoom(user.id, "大文件"))
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        val big = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "big.mp4")
        // setLength makes a 150 × 1024 × 1024 = 157286400-byte file without writing data; a file
        // of exactly this size must bring up the size warning.
        RandomAccessFile(big, "rw").use { it.setLength(150L * 1024 * 1024) }
        pick(activity, big)
        publish(activity)
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("所选内容过大会导致传输缓慢,建议压缩后上传", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Cancelling the warning must stop the post before the signing request is made.
        dialog.cancel()
        idle()
        assertFalse(server.calls.any { it.endsWith("getAodianSign") })
        big.delete()
    }

    @Test
    fun auditsReachTheServerAndTheTimelineFollowsLiveUpdates() {
        val user = signInUser()
        val room = routes.addRoom(user.id, "审核")
        val mine = routes.addReport(room, "已发布", status = 1)
        val sent = routes.addReport(room, "待审核", status = 3)
        val activity = openRoom(room)
        val adapter = reports(activity)
        waitFor { adapter.data.size == 2 }

        // Newest first: the report waiting for audit, then the published one.
        chooseMenu(row(activity, 0), 0)
        // Menu item 0 on the waiting report approves it, and the stub then holds status 1.
        waitFor { sent.status == 1 }
        // Item 1 on the published report deletes it, after the confirm.
        chooseMenu(row(activity, 1), 1)
        confirm()
        waitFor { !routes.reports.contains(mine) }

        // Another change of the room comes over the message bus and reloads the timeline.
        routes.addReport(room, "新来稿")
        // A separate client publishes on the room's topic, pic_text_ followed by the room id.
        val client = MqttClient("tcp://127.0.0.1:1883", "teletext-test", MemoryPersistence())
        // connect is retried until the broker accepts it.
        waitFor { runCatching { client.connect() }.isSuccess }
        try {
            // The publish is repeated inside waitFor because, with QoS 1 and no retain, a message
            // sent before the page has subscribed would never reach it.
            waitFor {
                client.publish("pic_text_${room.id}", """{"cmd":"publish","status":3}""".toByteArray(), 1, false)
                // The reload must show the new report first and the approved one after it, with
                // the deleted one gone.
                adapter.data.map { it.content } == listOf("新来稿", "待审核")
            }
        } finally {
            // disconnectForcibly does not wait for work in flight, so a stuck connection cannot
            // hang the test.
            client.disconnectForcibly()
        }
        // The approved report still reads status 1 after the reload.
        assertEquals(1, adapter.data[1].status)
    }

    @Test
    fun aDeletedReportsIdIsNotGivenAgain() {
        val user = signInUser()
        val room = routes.addRoom(user.id, "编号")
        val first = routes.addReport(room, "一", status = 1)
        routes.addReport(room, "二", status = 1)
        val activity = openRoom(room)
        waitFor { reports(activity).data.size == 2 }
        // Newest comes first, so the first report is at row 1; item 1 deletes it.
        chooseMenu(row(activity, 1), 1)
        confirm()
        waitFor { !routes.reports.contains(first) }
        activity.findViewById<EditText>(R.id.et_text).setText("三")
        publish(activity)
        waitFor { routes.reports.size == 2 }
        // Two distinct ids among the two reports show the new post did not take the id of the
        // report still present.
        assertEquals(2, routes.reports.map { it.id }.toSet().size)
    }

    @Test
    fun aReportIsReEditedAndRepublished() {
        val user = signInUser()
        val room = routes.addRoom(user.id, "重编")
        // A status 2 report with two network images; menu item 0 on it loads it into the editor.
        val report = routes.addReport(room, "初稿", status = 2).apply {
            type = 1
            imgList = listOf("https://files.service.example/upload/1.jpg", "https://files.service.example/upload/2.jpg")
                .map { mapOf("origin" to it, "resize" to it) }
        }
        val activity = openRoom(room)
        waitFor { reports(activity).data.size == 1 }
        chooseMenu(row(activity, 0), 0)
        val text = activity.findViewById<EditText>(R.id.et_text)
        assertEquals("初稿", text.text.toString())
        // Its existing images come back as NET_IMAGE items.
        assertEquals(2, activity.chosenItems.count { it.type == ChooseItemType.NET_IMAGE })
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btn_republish).visibility)

        text.setText("终稿")
        // Republish updates the same report: the content changes, status becomes 1, both images
        // stay and no second report is made.
        activity.findViewById<Button>(R.id.btn_republish).performClick()
        waitFor { report.content == "终稿" }
        assertEquals(1, report.status)
        assertEquals(2, report.imgList.size)
        assertEquals(1, routes.reports.size)
    }
}
