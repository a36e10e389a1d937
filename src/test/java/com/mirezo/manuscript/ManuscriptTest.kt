/*
 * Exercises the manuscript screens under Robolectric against the test server's manuscript routes:
 * the author's list, paging of drafts, audit records and passed articles, the editor, auditing and
 * preview. Tests seed articles through routes.add and read them back by id through info(), so
 * assertions check what the screens sent, not only what they show. The editor talks to a WebView
 * page that does not run here. pageAnswers and the manual onPageFinished call in newEditor play
 * the page's part, and pickAndCrop plays the image picker and the crop app, in the order the
 * editor asks for them. Failing pages are produced by replacing a route with one that throws an
 * ApiError.
 */
package com.mirezo.manuscript

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.mirezo.library.net.response.UserInfo
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.ServerTest
import com.mirezo.manuscript.activity.AuditManuscriptActivity
import com.mirezo.manuscript.activity.AuditRecordActivity
import com.mirezo.manuscript.activity.CreateEditManuscriptActivity
import com.mirezo.manuscript.activity.ManuscriptListActivity
import com.mirezo.manuscript.activity.PassedManuscriptListActivity
import com.mirezo.manuscript.activity.PreviewManuscriptActivity
import com.mirezo.manuscript.adapter.ManuscriptListAdapter
import com.mirezo.stubs.server.ApiServer
import com.mirezo.stubs.server.ManuscriptRoutes
import com.mirezo.stubs.server.MessageRoutes
import com.mirezo.stubs.server.UserRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ManuscriptTest : ServerTest() {
    /**
     * This is a getter, so the routes are looked up from the current server on every use instead
     * of being captured once.
     */
    private val routes get() = ManuscriptRoutes.of(server)
    /**
     * Set by signInAuthor. article() uses it as the default owner, so signInAuthor must run before
     * any article is created without an explicit owner.
     */
    private lateinit var me: UserRoutes.User

    private fun signInAuthor() {
        // The stored UserInfo is built by a JSON round trip through the server's Gson, with an
        // empty token and this user's info, so its fields follow the server's own serialisation.
        me = signIn()
        // UserInfoHolder's preferences may be an earlier test's: the user is stored through it too
        UserInfoHolder.saveUserInfo(GsonUtils.fromJson(server.gson.toJson(mapOf("token" to "", "info" to me.info)), UserInfo::class.java))
    }

    /**
     * Returns only the new article's id; info() is how a test gets the stored record back.
     */
    private fun article(title: String, status: Int, owner: UserRoutes.User = me) = routes.add(owner, title, status).id

    /**
     * getValue throws if the id is gone, which is why the delete test checks membership in
     * routes.articles instead.
     */
    private fun info(id: Int) = routes.articles.getValue(id)

    /** Lets the screen's animations run to their end. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * This casts the latest dialog, so it throws if the newest dialog is not an AlertDialog; the
     * submit test waits for that type before calling it.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The editor page's part: answers the activity's last `getContent()` with [html], JSON-encoded as a WebView does. */
    private fun pageAnswers(activity: Activity, html: String) {
        val web = shadowOf(activity.findViewById<WebView>(R.id.web_view))
        // Checks that the page's content was the last thing asked for, so a request made at the
        // wrong moment fails here instead of feeding the wrong callback.
        assertEquals("javascript:getContent()", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue(
            "\"" + html.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003C") + "\"")
    }

    /** Answers the picker (req [pick]) with one image and the crop app (its output) with PNG bytes. */
    private fun pickAndCrop(activity: Activity, pick: Int) {
        val shadow = shadowOf(activity)
        val picker = shadow.nextStartedActivityForResult
        // Callers pass 120 for a cover and 119 for a body image, so a mismatch here means the
        // wrong picker flow was started.
        assertEquals(pick, picker.requestCode)
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("extra_result_selection", arrayListOf(Uri.parse("content://media/picked/1"))))
        val crop = shadow.nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        // The crop intent names the Uri the cropped image is written to; the bytes registered
        // under that Uri are what the editor then reads and uploads.
        val output = crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Sixty-four bytes counting up from zero; they only have to be readable from the output
        // Uri.
        shadowOf(activity.contentResolver).registerInputStream(output, ByteArrayInputStream(ByteArray(64) { it.toByte() }))
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, Intent())
    }

    private fun newEditor(): CreateEditManuscriptActivity {
        // Granted before the activity is built, so no permission request interrupts the picker
        // flow in these tests.
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val crop = ComponentName("com.android.camera", "com.android.camera.CropActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(crop)
        shadowOf(context.packageManager).addIntentFilterForActivity(crop,
            IntentFilter("com.android.camera.action.CROP").apply { addDataType("image/*") })
        val activity = Robolectric.buildActivity(CreateEditManuscriptActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        assertEquals("file:///android_asset/dist/index.html", shadowOf(webView).lastLoadedUrl)
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand;
        // webViewReady only turns true after it.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.webViewReady)
        // The category row is filled from the server. Three children is the starting state the
        // editor tests rely on, and the last child opens the add-category dialog, as the edit test
        // shows.
        waitFor { activity.findViewById<View>(R.id.rg_category).let { it as android.view.ViewGroup }.childCount == 3 }
        return activity
    }

    @Test
    fun myManuscriptsListAuditingAndDraftsAndDeleteADraft() {
        signInAuthor()
        article("审核中", 4)
        val first = article("草稿一", 2)
        val second = article("草稿二", 2)
        val activity = Robolectric.buildActivity(ManuscriptListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_manuscript_list)
        val adapter = list.adapter as ManuscriptListAdapter
        waitFor { adapter.data.size == 4 }
        // One status-4 article and two status-2 drafts give four rows, with item types 1, 2, 3 and
        // 3.
        assertEquals(listOf(1, 2, 3, 3), adapter.data.map { it.itemType })

        // the newest draft comes first; its delete button asks first
        settle()
        // Position 2 is the first draft row, which holds the newer draft, second; confirming the
        // dialog therefore removes second from the routes.
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.ib_manuscript_delete).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { adapter.data.size == 3 }
        assertFalse(second in routes.articles)

        // a draft opens the editor with its id; the right button opens the passed list
        settle()
        // After the delete, position 2 holds first, whose id the editor intent must carry.
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.content).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(CreateEditManuscriptActivity::class.java.name, edit.component!!.className)
        assertEquals(first, edit.getIntExtra("key_manuscript_id", -1))
        activity.findViewById<View>(R.id.ib_right).performClick()
        assertEquals(PassedManuscriptListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun draftPagesGoPastOtherTypesAndAFailedPageAddsNothing() {
        signInAuthor()
        // Twenty drafts, then one of articleType 3 at id 100, then one more draft, so the
        // other-type draft falls among the newest ten.
        repeat(20) { article("稿$it", 2) }
        // among the newest ten, a draft of another type: the first page is still a full one
        routes.articles[100] = ManuscriptRoutes.Article(100, me, "外链", "", emptyList(), 1, 2, articleType = 3)
        article("稿20", 2)
        val activity = Robolectric.buildActivity(ManuscriptListActivity::class.java).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.rv_manuscript_list).adapter as ManuscriptListAdapter
        // The first page leaves 9 rows and the second adds ten for a total of 19, so the list
        // keeps paging past the other type instead of stopping short.
        waitFor { adapter.data.size == 9 }
        assertTrue(adapter.loadMoreModule.isEnableLoadMore)
        adapter.loadMoreModule.loadMoreToLoading()
        waitFor { adapter.data.size == 19 }

        // the third page fails: the rows shown stay as they were and the footer offers a retry
        server.route("News/getArticleFromDrafts") { throw ApiServer.ApiError(1, "服务器繁忙") }
        adapter.loadMoreModule.loadMoreToLoading()
        // Waits for loading to end either way, then checks size and status in one assertion, so a
        // failure reports both.
        waitFor { adapter.loadMoreModule.loadMoreStatus != LoadMoreStatus.Loading }
        assertEquals(listOf(19, LoadMoreStatus.Fail), listOf(adapter.data.size, adapter.loadMoreModule.loadMoreStatus))
    }

    @Test
    fun auditRecordsStayWhenALaterPageFails() {
        signInAuthor()
        // Eleven records are one more than a page, so a second page exists to fail.
        repeat(11) { routes.records.add(ManuscriptRoutes.AuditRecord(me.id, info(article("稿$it", 1)), 1)) }
        val activity = Robolectric.buildActivity(AuditRecordActivity::class.java).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.rv_audit_record).adapter as BaseQuickAdapter<*, *>
        waitFor { adapter.data.size == 10 }
        server.route("News/getAuditRecordList") { throw ApiServer.ApiError(1, "服务器繁忙") }
        adapter.loadMoreModule.loadMoreToLoading()
        // The wait also ends on an empty list, so a failure that wiped the rows fails the size
        // check below instead of timing out.
        waitFor { adapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.Fail || adapter.data.isEmpty() }
        assertEquals(10, adapter.data.size)
    }

    @Test
    fun passedListPagesTenAtATime() {
        signInAuthor()
        // Twelve status-1 articles make a first page of ten, then a second page of two.
        repeat(12) { article("稿$it", 1) }
        val activity = Robolectric.buildActivity(PassedManuscriptListActivity::class.java).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.rv_passed_manuscript).adapter as BaseQuickAdapter<*, *>
        waitFor { adapter.data.size == 10 }
        adapter.loadMoreModule.loadMoreToLoading()
        waitFor { adapter.data.size == 12 }
    }

    @Test
    fun createManuscriptWithCoverAndImageThenSubmitForReview() {
        signInAuthor()
        val activity = newEditor()
        activity.findViewById<EditText>(R.id.et_manuscript_title).setText("新稿件")
        // Three characters typed against a limit of 64 give "3 / 64".
        assertEquals("3 / 64", activity.findViewById<TextView>(R.id.tv_word_remaining).text.toString())

        // a cover: picked, cropped 16:9 and uploaded
        activity.findViewById<RecyclerView>(R.id.rv_covers).let { rv ->
            settle()
            // settle() lets the list lay out first, so the holder at position 0, the add-cover
            // tile, exists.
            rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.view_add_cover).performClick()
        }
        pickAndCrop(activity, 120)
        waitFor { activity.coverUriList.size == 1 }

        // choosing a category auto-saves a draft, status 2
        (activity.findViewById<android.view.ViewGroup>(R.id.rg_category).getChildAt(0) as RadioButton).isChecked = true
        pageAnswers(activity, "<p>正文</p>")
        // manuscriptId stays 0 until the save returns, so a positive id shows the draft was
        // created.
        waitFor { activity.manuscriptId > 0 }
        val saved = info(activity.manuscriptId)
        assertEquals(listOf(2, 1), listOf(saved.status, saved.categoryId))
        assertEquals("新稿件", saved.title)
        assertEquals("<p>正文</p>", saved.content)

        // the page asks for a body image: it is uploaded and inserted
        (shadowOf(activity.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("androidJs") as CreateEditManuscriptActivity).upDataImg()
        pickAndCrop(activity, 119)
        waitFor { shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastEvaluatedJavascript.startsWith("javascript:insertImage(") }

        // menu: submit for review through the chosen audit process
        activity.findViewById<View>(R.id.ib_right).performClick()
        // Item 0 submits. It asks the page for content again, so pageAnswers must come before the
        // confirm dialog appears.
        activity.popupMenu!!.performItemClick(0)
        pageAnswers(activity, "<p>正文</p><img src=\"x\">")
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog && latestDialog().isShowing }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
        // The same record now holds status 4, audit process 1 and one cover, and the next
        // assertion checks the body with the inserted image.
        assertEquals(listOf(4, 1, 1), info(activity.manuscriptId).let { listOf(it.status, it.auditId, it.coverImg.size) })
        assertEquals("<p>正文</p><img src=\"x\">", info(activity.manuscriptId).content)
    }

    @Test
    fun submittingWithoutACoverIsRefused() {
        signInAuthor()
        val activity = newEditor()
        activity.findViewById<EditText>(R.id.et_manuscript_title).setText("无封面")
        (activity.findViewById<android.view.ViewGroup>(R.id.rg_category).getChildAt(1) as RadioButton).isChecked = true
        activity.findViewById<View>(R.id.ib_right).performClick()
        activity.popupMenu!!.performItemClick(0)
        pageAnswers(activity, "<p>正文</p>")
        shadowOf(Looper.getMainLooper()).idle()
        // Neither the audit processes are fetched nor an article is created, so the missing cover
        // stops the submit before any network call.
        assertFalse(server.calls.any { it.startsWith("GET News/getAuditList") || it.contains("createArticle") })
        assertFalse(activity.isFinishing)

        // back with changes asks before discarding
        activity.onBackPressed()
        // Back also asks the page for its content first; the discard dialog appears only after
        // this answer.
        pageAnswers(activity, "<p>正文</p>")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun editLoadsTheDraftAndAddsACategory() {
        signInAuthor()
        // The route's seeded record supplies one cover and the body "<p>旧稿</p>", which the asserts
        // below expect once loading ends.
        val id = article("旧稿", 2)
        val activity = Robolectric.buildActivity(CreateEditManuscriptActivity::class.java,
            Intent().putExtra("key_manuscript_id", id)).setup().get()
        waitFor { activity.findViewById<EditText>(R.id.et_manuscript_title).text.toString() == "旧稿" }
        assertEquals(1, activity.coverUriList.size)
        assertEquals("<p>旧稿</p>", activity.content)

        val group = activity.findViewById<android.view.ViewGroup>(R.id.rg_category)
        waitFor { group.childCount == 3 }
        // The third child does not select a category; it opens a dialog asking for a new
        // category's name.
        group.getChildAt(2).performClick()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.edit_text)!!.setText("专题")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The new category is inserted at index 2, ahead of the add control, and is checked.
        waitFor { group.childCount == 4 }
        assertEquals("专题", (group.getChildAt(2) as RadioButton).text.toString())
        assertTrue((group.getChildAt(2) as RadioButton).isChecked)
    }

    @Test
    fun auditPassesThenRejectsAndKeepsARecord() {
        // Another user owns both articles. signInAuthor then signs in a different user, who audits
        // them.
        val author = server.users.add("13900000000", "secret1")
        val first = article("待审一", 4, author)
        val second = article("待审二", 4, author)
        signInAuthor()
        val activity = Robolectric.buildActivity(AuditManuscriptActivity::class.java,
            Intent().putExtra("key_id", first)).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.tv_manuscript_title).text.toString() == "待审一" }

        // Plays a full drag on the seek thumb: down at 0, move to x, up at x. A large positive x
        // passes the article, and a large negative x rejects it.
        fun drag(x: Float) {
            val thumb = activity.findViewById<View>(R.id.cv_seek)
            thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0f, 0))
            thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 0f, 0))
        }
        drag(10_000f)
        drag(-10_000f) // while the pass is pending: ignored
        // The status panel shows once the pass has returned.
        waitFor { activity.findViewById<View>(R.id.cl_status).isVisible }
        assertEquals(1, info(first).status)
        assertEquals("剩余1篇未审核", activity.findViewById<TextView>(R.id.tv_sub_info).text.toString())

        // continue with the next one and reject it: it goes back to its author's drafts
        settle()
        // btn_action moves on to the next pending article.
        activity.findViewById<View>(R.id.btn_action).performClick()
        waitFor { activity.findViewById<TextView>(R.id.tv_manuscript_title).text.toString() == "待审二" }
        settle()
        drag(-10_000f)
        // A reject sets the article's status to 5.
        waitFor { info(second).status == 5 }
        waitFor { activity.findViewById<TextView>(R.id.tv_sub_info).text.toString() == "已全部完成审核" }

        val records = Robolectric.buildActivity(AuditRecordActivity::class.java).setup().get()
        val adapter = records.findViewById<RecyclerView>(R.id.rv_audit_record).adapter as BaseQuickAdapter<*, *>
        waitFor { adapter.data.size == 2 }
        // Two posts for the two drags that counted, which confirms the drag made while the pass
        // was pending was never sent.
        assertEquals(2, server.calls.count { it == "POST News/auditArticle" })
    }

    @Test
    fun previewBySourceIdMarksTheMessageRead() {
        signInAuthor()
        val id = article("预览稿", 2)
        // The message points at the article through sourceId. The preview opens that article and
        // marks the message itself read.
        val message = MessageRoutes.of(server).add("news", "预览稿", sourceId = id)
        var readId = -1
        // Registered before the screen is built, so the read broadcast sent while it loads is not
        // missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context, intent: Intent) { readId = intent.getIntExtra("key_id", -1) }
        }, IntentFilter("com.mirezo.notification.MESSAGE_READ"))
        val activity = Robolectric.buildActivity(PreviewManuscriptActivity::class.java, Intent()
            .putExtra("key_source_id", id).putExtra("key_id", message.id).putExtra("key_type", "news")).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.tv_manuscript_title).text.toString() == "预览稿" }
        assertTrue("POST Message/read" in server.calls)
        waitFor { readId == message.id }
        assertEquals(1, message.isRead)
        // The WebView is added at run time as the container's third child, and its page is the
        // server's preview for this article.
        val web = activity.findViewById<android.view.ViewGroup>(R.id.ll_container).getChildAt(2) as WebView
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/news/preview?id=$id"))
        // The preview's WebView refuses mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
    }
}
