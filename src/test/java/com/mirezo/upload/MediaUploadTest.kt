/*
 * Robolectric tests that drive the upload screens against the local server from ServerTest. They
 * register picked files as content uris and keep their bytes in media, so uploaded files can be
 * compared byte for byte with what was picked. Each test signs in through me() before it opens a
 * screen. The details screen hands its list back to the queue as an activity result, and the
 * queue's rows then upload parts. The tests check three places: the records and parts the server
 * holds, the rows left in MireZoDB, and the rows shown in the queue. Every wait goes through
 * until, which moves the main looper's clock.
 */
package com.mirezo.upload

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirezo.ServerTest
import com.mirezo.library.activity.ReviewImageActivity
import com.mirezo.library.activity.ReviewVideoActivity
import com.mirezo.library.db.MireZoDB
import com.mirezo.library.net.response.MediaUploadInfo
import com.blankj.utilcode.util.GsonUtils
import com.mirezo.library.net.response.UserInfo
import com.mirezo.library.utils.ClickUtils
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.splitFileFromUri
import com.mirezo.library.widget.MultiLineRadioGroup
import com.mirezo.stubs.server.UploadRoutes
import com.mirezo.stubs.server.UserRoutes
import com.mirezo.upload.activity.MediaInfoEditActivity
import com.mirezo.upload.activity.MediaListActivity
import com.mirezo.upload.activity.MediaUploadActivity
import com.mirezo.upload.net.response.MediaEditInfo
import com.mirezo.upload.widget.MediaUploaderView
import com.zhihu.matisse.internal.entity.Item
import com.zhihu.matisse.internal.model.SelectedItemCollection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.util.TreeMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MediaUploadTest : ServerTest() {
    /**
     * A getter, not a stored value, so every use looks the routes up again from the current
     * server.
     */
    private val routes get() = UploadRoutes.of(server)
    /**
     * Every uri that pick registered, mapped to the exact bytes its resolver stream serves.
     * Assertions compare uploaded files against these bytes.
     */
    private val media = HashMap<Uri, ByteArray>()
    /**
     * One megabyte in bytes, so a 5 * mb video is 5,242,880 bytes.
     */
    private val mb = 1024 * 1024

    /** Runs the main looper, its clock moving on, until [condition] holds. */
    private fun until(condition: () -> Boolean) = waitFor {
        // Each check first runs the main looper for 50 ms of clock time, so delayed posts and
        // callbacks from worker threads get a chance to run before condition is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /** A picked file as the picker hands it: a content uri the resolver reads. */
    private fun pick(name: String, size: Int): Uri {
        // The generator is seeded with size, so files of equal size get the same bytes. For
        // example, a.mp4 and b.mp4 at 10 bytes each are identical.
        val bytes = Random(size).nextBytes(size)
        val uri = Uri.parse("content://media/external/$name")
        // The supplier builds a new stream on every open, so the code under test can read the same
        // uri more than once.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        media[uri] = bytes
        return uri
    }

    /** Signs in, storing the user through UserInfoHolder too: its preferences may be an earlier test's. */
    private fun me(): UserRoutes.User = signIn().also { user ->
        UserInfoHolder.saveUserInfo(GsonUtils.fromJson(server.gson.toJson(mapOf("token" to "", "info" to user.info)), UserInfo::class.java))
    }

    /**
     * This counts part uploads over the whole test. calls keeps this path unchanged because only
     * the /v2/soldier/ prefix is stripped.
     */
    private fun partCalls() = server.calls.count { it == "POST /v2/DVR.UploadPart" }

    /**
     * Blocks the test thread on the DAO query, so the result can be used inside until conditions.
     */
    private fun savedRows() = runBlocking { MireZoDB.mediaUploadDao.queryAll() }

    private fun rows(activity: Activity) = activity.findViewById<LinearLayout>(R.id.ll_uploader_container)

    private fun tap(view: View) {
        // Resets the time ClickUtils keeps of the last click, so taps made in quick succession
        // within one test are each performed.
        ClickUtils.lastClickTime = 0L
        view.performClick()
    }

    /** Presses the positive button of the dialog shown last. */
    private fun confirm() {
        // The latest dialog may come from AppCompat or from the framework. The cast in the else
        // branch throws for any other kind of dialog.
        when (val dialog: Dialog = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            else -> (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    /** The queue given [items] back from the details screen, as after a pick. */
    private fun queue(vararg items: MediaEditInfo): ActivityController<MediaUploadActivity> {
        // setup takes the queue through create, start and resume.
        val controller = Robolectric.buildActivity(MediaUploadActivity::class.java).setup()
        // The saved rows are read first, or the new row, saved meanwhile, would be read back as a second row.
        until { controller.get().findViewById<View>(R.id.media_empty_view).visibility == View.VISIBLE }
        // The edit intent is started for a result first. receiveResult only delivers to an intent
        // the activity started, and it does so under request code 119.
        val edit = Intent(controller.get(), MediaInfoEditActivity::class.java)
        controller.get().startActivityForResult(edit, 119)
        // The items travel under key_data_list, the same key the details screen uses when it
        // returns its list.
        shadowOf(controller.get()).receiveResult(
            edit, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("key_data_list", arrayListOf(*items))
        )
        return controller
    }

    private fun editScreen(vararg items: Item) = Robolectric.buildActivity(
        MediaInfoEditActivity::class.java,
        Intent(context, MediaInfoEditActivity::class.java).putExtra("key_restore_item", Bundle().apply {
            putParcelableArrayList(SelectedItemCollection.STATE_SELECTION, arrayListOf(*items))
        })
    ).setup().get()

    private fun editRows(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rv_media_info_list)

    @Test
    fun pickedMediaAreEditedThenUploadedAndRecorded() {
        val user = me()
        val video = pick("clip.mp4", 5 * mb)
        val image = pick("photo.jpg", 300 * 1024)
        // The permissions are granted before the choose button is tapped.
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val queue = Robolectric.buildActivity(MediaUploadActivity::class.java).setup().get()
        until { queue.findViewById<View>(R.id.media_empty_view).visibility == View.VISIBLE }

        tap(queue.findViewById(R.id.ib_choose_media))
        // The picker the tap started. Its intent is needed to deliver the pick's result back.
        val picker = shadowOf(queue).nextStartedActivityForResult
        // The restore bundle carries the same two items under the picker's selection key. The
        // queue then starts the details screen from this result.
        val restore = Bundle().apply {
            putParcelableArrayList(SelectedItemCollection.STATE_SELECTION, arrayListOf(
                Item("video/mp4", video, 5L * mb, ""), Item("image/jpeg", image, 300L * 1024, "")
            ))
        }
        shadowOf(queue).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
            .putParcelableArrayListExtra("extra_result_selection", arrayListOf(video, image))
            .putExtra("extra_result_restore_thing", restore))
        val editIntent = shadowOf(queue).nextStartedActivityForResult.intent
        assertEquals(MediaInfoEditActivity::class.java.name, editIntent.component?.className)

        val edit = Robolectric.buildActivity(MediaInfoEditActivity::class.java, editIntent).setup().get()
        // Rows are bound asynchronously, so the test waits until both the video row and the image
        // row exist.
        until { editRows(edit).childCount == 2 }
        // Only the video gets a title. The image keeps an empty one, which later shows up as a
        // generated name in its record.
        editRows(edit).getChildAt(0).findViewById<EditText>(R.id.et_media_title).setText("现场视频")
        tap(edit.findViewById<Button>(R.id.btn_start_upload))
        until { edit.isFinishing }
        // Robolectric does not link the two activities, so the details screen's result code and
        // intent are handed to the queue by hand.
        shadowOf(queue).receiveResult(editIntent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)

        // The test waits for all three effects together: two server records, no queue rows, and no
        // saved rows.
        until { routes.records.size == 2 && rows(queue).childCount == 0 && savedRows().isEmpty() }
        val videoRecord = routes.records.single { it.mssType == 1 }
        assertEquals("现场视频", videoRecord.title)
        assertEquals("back", videoRecord.type)
        assertEquals(5L * mb, videoRecord.size)
        val fileName = videoRecord.videoUrl.substringAfterLast('/')
        assertTrue(fileName.startsWith("sr_2_${user.id}_"))
        assertArrayEquals(media[video], routes.fileOf(fileName))
        // A 5 MB video goes up as three part calls. With 2 MB parts (see the resumed upload test,
        // where one part is 2 MB of 5) the sizes run 2 + 2 + 1 MB. The image takes no part calls.
        assertEquals(3, partCalls())
        val imageRecord = routes.records.single { it.mssType == 3 }
        // With no title entered, the image's record title uses the same sr_2_<user id>_ prefix as
        // the video's file name.
        assertTrue(imageRecord.title.startsWith("sr_2_${user.id}_"))
        assertArrayEquals(media[image], routes.images.values.single())
        assertEquals(View.VISIBLE, queue.findViewById<View>(R.id.media_empty_view).visibility)
    }

    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    fun detailsTakeCategoriesNewCategoriesAndDeletions() {
        val user = me()
        routes.categories.add(UploadRoutes.Category(1, "新闻", user.id, 1, 1))
        val edit = editScreen(
            Item("video/mp4", pick("a.mp4", 10), 10, ""), Item("video/mp4", pick("b.mp4", 10), 10, ""),
            Item("image/jpeg", pick("c.jpg", 10), 10, "")
        )
        until { editRows(edit).childCount == 3 }
        fun row(i: Int) = editRows(edit).getChildAt(i)
        listOf("甲", "乙", "丙").forEachIndexed { i, title -> row(i).findViewById<EditText>(R.id.et_media_title).setText(title) }
        // The text of the radio button tagged with category id tag, or null when that button is
        // missing or not visible.
        fun shown(i: Int, tag: Int) = row(i).findViewById<MultiLineRadioGroup>(R.id.rg_category)
            .findViewWithTag<RadioButton>(tag)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        // Category 1 shows in row 0, a video. It does not show in row 2, the image, which carries
        // mssType 3 in the result at the end.
        assertEquals("新闻" to null, shown(0, 1) to shown(2, 1))

        // A new category for the first video is created on the server and checked in its row.
        tap(row(0).findViewById<TextView>(R.id.tv_add_category))
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edit_text).setText("突发")
        confirm()
        // The test waits for both the server to store the new category and row 0 to check a
        // button. -1 means nothing is checked.
        until { routes.categories.size == 2 && row(0).findViewById<MultiLineRadioGroup>(R.id.rg_category).checkedRadioButtonId != -1 }
        val added = routes.categories.last()
        assertEquals("突发" to 1, added.cateName to added.mssType)
        val checked = row(0).findViewById<RadioButton>(row(0).findViewById<MultiLineRadioGroup>(R.id.rg_category).checkedRadioButtonId)
        assertEquals("突发", checked.text.toString())

        // Deleting the first row and then the one that moved up leaves the image in view.
        tap(row(0).findViewById(R.id.ib_delete))
        confirm()
        until { editRows(edit).childCount == 2 }
        tap(row(0).findViewById(R.id.ib_delete))
        confirm()
        until { editRows(edit).childCount == 1 }
        assertEquals("丙", row(0).findViewById<EditText>(R.id.et_media_title).text.toString())
        // The button's count follows the remaining rows: one left gives 开始回传(1).
        assertEquals("开始回传(1)", edit.findViewById<Button>(R.id.btn_start_upload).text.toString())

        tap(edit.findViewById<Button>(R.id.btn_start_upload))
        until { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val list = shadowOf(edit).resultIntent.getParcelableArrayListExtra<MediaEditInfo>("key_data_list")!!
        // Only the surviving image comes back, with its title and mssType 3.
        assertEquals(listOf("丙" to 3), list.map { it.title to it.mssType })
    }

    @Test
    fun uploadedMediaListOpensEachInItsViewer() {
        val user = me()
        // Two records are stored: id 1 is an image with mssType 3, and id 2 is a video with
        // mssType 1.
        routes.records.add(UploadRoutes.Record(1, user.id, 3, "照片", "${server.url}/p.jpg", "back", 0, "", 1, 0))
        routes.records.add(UploadRoutes.Record(2, user.id, 1, "视频", "${server.url}/v.mp4", "back", 0, "", 1, 0))
        val list = Robolectric.buildActivity(MediaListActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rv_media_list)
        until { rv.childCount >= 2 }
        // The record added second (id 2) is listed first.
        assertEquals("视频", rv.getChildAt(0).findViewById<TextView>(R.id.tv_file_name).text.toString())

        rv.getChildAt(0).performClick()
        // A video opens its viewer with a single key_uri. An image opens its viewer with a list
        // under key_uri_list.
        val video = shadowOf(list).nextStartedActivity
        assertEquals(ReviewVideoActivity::class.java.name, video.component?.className)
        assertEquals(Uri.parse("${server.url}/v.mp4"), video.getParcelableExtra<Uri>("key_uri"))
        rv.getChildAt(1).performClick()
        val image = shadowOf(list).nextStartedActivity
        assertEquals(ReviewImageActivity::class.java.name, image.component?.className)
        assertEquals(listOf(Uri.parse("${server.url}/p.jpg")), image.getParcelableArrayListExtra<Uri>("key_uri_list"))
    }

    @Test
    fun savedUploadResumesAtItsNextPartWhenTheQueueOpensAgain() {
        val user = me()
        val video = pick("resume.mp4", 5 * mb)
        // What an earlier run left: the parts on disk, part 1 accepted under a signature still valid.
        val dir = File(context.getExternalFilesDir(null), "MediaBack/1700000000000")
        // splitFileFromUri writes the parts into dir. Only part 1's bytes are given to the server.
        val parts = splitFileFromUri(video, dir)
        // The signature expires 7200 seconds from now. With that, the row below shows 续传有效期:1小时.
        val sign = UploadRoutes.Sign("access_${user.id}", System.currentTimeMillis() / 1000 + 7200, "nonce", "signed")
        routes.signs[sign.nonce] = sign
        val fileName = "sr_2_${user.id}_1700000000000.mp4"
        routes.parts[fileName] = TreeMap(mapOf(1 to parts[0].readBytes()))
        // index 1 of count 3 with 2 MB of 5 MB sent. Status 3 is the value a paused upload is
        // saved with in the pause test below.
        runBlocking {
            MireZoDB.mediaUploadDao.insertOrReplace(MediaUploadInfo(
                dir.path, fileName, index = 1, count = 3, currentLength = 2L * mb, totalLength = 5L * mb,
                startTime = 1700000000000, status = 3, access_id = sign.accessId, expires = sign.expires,
                signature_nonce = sign.nonce, signature = sign.signature, title = "续传视频", mssType = 1
            ))
        }

        val queue = Robolectric.buildActivity(MediaUploadActivity::class.java).setup().get()
        until { rows(queue).childCount == 1 && (rows(queue).getChildAt(0) as MediaUploaderView).uploaderScope.status == 3 }
        val row = rows(queue).getChildAt(0)
        assertEquals("续传有效期:1小时", row.findViewById<TextView>(R.id.tv_info).text.toString())
        // 2 MB of 5 MB gives 40%.
        assertEquals("40%", row.findViewById<TextView>(R.id.tv_progress).text.toString())

        tap(row.findViewById(R.id.cl_content))
        until { routes.records.size == 1 && rows(queue).childCount == 0 }
        // Only parts 2 and 3 are sent. The saved signature is reused, so no new one is requested.
        assertEquals(2, partCalls())
        assertFalse(server.calls.contains("GET User/getAodianSign"))
        assertArrayEquals(media[video], routes.fileOf(fileName))
        assertEquals("续传视频", routes.records.single().title)
        // Once finished, both the saved row and the parts folder are removed.
        until { savedRows().isEmpty() && !dir.exists() }
    }

    @Test
    fun tappingAnUploadingRowPausesItAndAfterReopeningTappingResumesIt() {
        me()
        val video = pick("pause.mp4", 5 * mb)
        // Part numbers in the order the server received them, repeats included.
        val sent = ArrayList<String?>()
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        server.route("/v2/DVR.UploadPart") { request ->
            sent.add(request.param("partNum"))
            // Only the first part-2 request is held. It counts arrived down and blocks its server
            // thread until release, or for at most 10 seconds.
            if (request.param("partNum") == "2" && arrived.count > 0) {
                arrived.countDown()
                release.await(10, TimeUnit.SECONDS)
            }
            routes.uploadPart(request)
        }
        val first = queue(MediaEditInfo(video, 1, "暂停视频", 0, ""))
        // Status 2 is the value that uploaderScope shows while part 2 is held.
        until { arrived.count == 0L && (rows(first.get()).getChildAt(0) as MediaUploaderView).uploaderScope.status == 2 }
        // The row is tapped while part 2 is still in flight. Releasing that request afterwards
        // must not move the saved index past 1.
        tap(rows(first.get()).getChildAt(0).findViewById(R.id.cl_content))
        release.countDown()
        until { savedRows().singleOrNull()?.status == 3 }
        assertEquals(1, savedRows().single().index)
        // The first queue is destroyed so that only the second one reads the saved row.
        first.pause().stop().destroy()

        val again = Robolectric.buildActivity(MediaUploadActivity::class.java).setup().get()
        until { rows(again).childCount == 1 }
        val row = rows(again).getChildAt(0)
        assertTrue(row.findViewById<TextView>(R.id.tv_info).text.startsWith("续传有效期"))
        tap(row.findViewById(R.id.cl_content))
        until { routes.records.size == 1 && rows(again).childCount == 0 }
        // Part 2 goes up twice: once when it was held during the pause, and again when the upload
        // resumes from the saved index 1.
        assertEquals(listOf("1", "2", "2", "3"), sent)
        assertArrayEquals(media[video], routes.fileOf(routes.records.single().videoUrl.substringAfterLast('/')))
    }

    @Test
    fun partRefusedAsExpiredFailsTheRowWhichTheStopButtonThenCancels() {
        me()
        val video = pick("late.mp4", 5 * mb)
        // After every accepted part, the server's clock jumps ahead by a full signature lifetime.
        // The first part passes and the second is refused as expired.
        server.route("/v2/DVR.UploadPart") { request ->
            routes.uploadPart(request).also { routes.clockOffset = routes.signLifetime }
        }
        val queue = queue(MediaEditInfo(video, 1, "超时视频", 0, "")).get()
        // The row's text comes from the error callback, posted to the main thread after the status.
        until { rows(queue).childCount == 1 && (rows(queue).getChildAt(0) as MediaUploaderView).uploaderScope.status == 4 &&
            rows(queue).getChildAt(0).findViewById<TextView>(R.id.tv_info).text.isNotEmpty() }
        val row = rows(queue).getChildAt(0) as MediaUploaderView
        assertEquals("签名已过期", row.findViewById<TextView>(R.id.tv_info).text.toString())
        assertEquals(2, partCalls())
        // The saved row keeps index 1, the last accepted part, with status 4 for the failure.
        assertEquals(1 to 4, savedRows().single().let { it.index to it.status })
        assertTrue(routes.records.isEmpty())

        tap(row.findViewById(R.id.ib_stop))
        confirm()
        // The parts folder is read from the row before the stop removes it.
        val dir = File(row.uploaderScope.info.destDir)
        // The stop, once confirmed, removes the row, its saved entry and its parts folder.
        until { rows(queue).childCount == 0 && savedRows().isEmpty() && !dir.exists() }
        assertEquals(View.VISIBLE, queue.findViewById<View>(R.id.media_empty_view).visibility)
    }
}
