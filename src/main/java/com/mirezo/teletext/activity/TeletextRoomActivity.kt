/*
 * Drives the room's report timeline and its post form. loadPage fetches pageSize reports at a
 * time, and onReportChanged and a successful publish restart it at page 1. A post flows from
 * publish through preparePublish's size check to upload, which hands a local video to
 * UploadVideoCoroutine or sends each local image through UploadImageStep, and then to
 * onUploadFinished, which publishes or republishes and clears the form. Picker, camera and review
 * screens answer through onActivityResult under request codes 101, 104, 105 and 106.
 */
package com.mirezo.teletext.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ToastUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.activity.ReviewImageActivity
import com.mirezo.library.activity.ReviewVideoActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.CommonResponse
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.utils.getFileExtension
import com.mirezo.library.utils.resolveUploadFile
import com.mirezo.library.widget.CustomActionBar
import com.mirezo.library.widget.CustomLoadMoreView
import com.mirezo.teletext.R
import com.mirezo.teletext.dms.ReportChangedListener
import com.mirezo.teletext.dms.TeletextRoomDMS
import com.mirezo.teletext.net.response.ReportList
import com.mirezo.teletext.net.teletextApi
import com.mirezo.teletext.subscriber.ChooseItemEntity
import com.mirezo.teletext.subscriber.ChooseItemType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * A teletext room: its report timeline, paged, with the audit actions, and the form that posts or
 * re-edits a report with text and images or one video.
 */
class TeletextRoomActivity : BaseActivity(), ReportChangedListener {

    /**
     * 0 when the intent carries no key_id; the same id scopes listing, audits, DMS and publishing.
     */
    private val channelId by lazy { intent.getIntExtra("key_id", 0) }
    /**
     * Shown as the action bar title and sent along with every upload record.
     */
    private val roomTitle by lazy { intent.getStringExtra("key_title") ?: "" }

    /** The report being re-edited, or 0 while posting a new one. */
    var reportId = 0
    /**
     * 1-based page for the next loadPage; page 1 replaces the list and a failed later page steps
     * back.
     */
    var pageIndex = 1
    /**
     * A reply shorter than this marks the list's end.
     */
    private val pageSize = 10
    /**
     * Written by the picker's original toggle, the size dialog and resetEditState; handed to
     * UploadVideoCoroutine.
     */
    var compressUpload = false
    /**
     * Camera output uri, read when request 104 returns.
     */
    var photoUri: Uri? = null
    var videoUri: Uri? = null

    /** The picked media, without the add tile the grid shows after them. */
    val chosenItems = arrayListOf<ChooseItemEntity>()
    /**
     * Both accessors return the same list as read-only views, so they see every change to
     * chosenItems.
     */
    val chooseItems: List<ChooseItemEntity> get() = chosenItems
    fun selectedItems(): List<ChooseItemEntity> = chosenItems

    val chooseAdapter by lazy(chooseAdapterProvider)
    private val reportAdapter by lazy(ReportAdapterProvider)
    /**
     * Kept as Lazy objects rather than delegates so callers read .value;
     * PickMediaPermissionCallback compares its set to mimeTypeSet.value.
     */
    val mimeTypeSet = lazy(MimeTypeSetProvider)
    val glideEngine = lazy(glideEngineProvider)
    val mediaSizeFilter = lazy(MediaSizeFilterProvider)
    private val postSubscriberInit = PostSubscriberInit(this)

    /** The uploaded image names of the post, in the grid's order. */
    private val uploadedImages by lazy(UploadedImagesProvider)

    /**
     * Both scopes are cancelled in onDestroy; uploads run on completionScope's IO threads and hop
     * to Main for views.
     */
    val progressScope = MainScope()
    val completionScope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teletext_room)
        findViewById<CustomActionBar>(R.id.action_bar).apply {
            title = roomTitle
            setOnBackClickListener(BackButtonClick(this@TeletextRoomActivity))
        }

        reportAdapter.subscriberInitializer = EditSubscriberInit(this)
        // Load-more triggers itself on scroll, but not while the first page fills less than the
        // screen.
        reportAdapter.loadMoreModule.isAutoLoadMore = true
        reportAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        reportAdapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        reportAdapter.loadMoreModule.setOnLoadMoreListener(LoadMoreListener(this))
        findViewById<RecyclerView>(R.id.rv_report).adapter = reportAdapter

        chooseAdapter.subscriberInitializer = postSubscriberInit
        findViewById<RecyclerView>(R.id.rv_choose).apply {
            layoutManager = GridLayoutManager(this@TeletextRoomActivity, 5)
            adapter = chooseAdapter
        }
        resetEditState()

        findViewById<EditText>(R.id.et_text).addTextChangedListener(WordLimitWatcher(this))
        findViewById<Button>(R.id.btn_publish).setOnClickListener { publish() }
        // Both buttons publish; reportId decides whether onUploadFinished posts or republishes.
        findViewById<Button>(R.id.btn_republish).setOnClickListener { publish() }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener(CancelRepublishClick(this))

        TeletextRoomDMS.initDMS(application, channelId, this)
        loadPage()
    }

    override fun onDestroy() {
        progressScope.cancel()
        completionScope.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers change nothing and skip the grid refresh.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            101 -> data?.getParcelableArrayListExtra<Uri>("extra_result_selection")?.forEach {
                // The resolver's type wins, the extension is the fallback, and a type still
                // unknown counts as an image.
                val mimeType = contentResolver.getType(it)
                    ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.getFileExtension())
                // video/mp4 becomes LOCAL_VIDEO; image/png or a null type becomes LOCAL_IMAGE.
                val type = if (mimeType?.startsWith("video") == true) ChooseItemType.LOCAL_VIDEO else ChooseItemType.LOCAL_IMAGE
                chosenItems.add(ChooseItemEntity(it, type))
            }
            // A null photoUri or videoUri adds nothing.
            104 -> photoUri?.let { chosenItems.add(ChooseItemEntity(it, ChooseItemType.LOCAL_IMAGE)) }
            105 -> videoUri?.let { chosenItems.add(ChooseItemEntity(it, ChooseItemType.LOCAL_VIDEO)) }
            // The review screen of the post's images answers the indexes the user deleted.
            106 -> data?.getIntegerArrayListExtra(ReviewImageActivity.KEY_DELETE_INDEX)
                ?.sortedDescending()?.forEach { chosenItems.removeAt(it) }
            else -> return
        }
        showChosenItems()
    }

    /** Shows the picked media, then an add tile while more may be picked: up to 9 images, or one video. */
    private fun showChosenItems() {
        chooseAdapter.setList(chosenItems)
        // An empty list has no first item, so the tile shows; 9 items or a first item of itemType
        // 2 hide it.
        if (chosenItems.size < 9 && chosenItems.firstOrNull()?.itemType != 2) {
            chooseAdapter.addData(ChooseItemEntity())
        }
    }

    /** Empties the form and leaves re-edit mode: back to a new report. */
    fun clearForm() {
        findViewById<EditText>(R.id.et_text).setText("")
        resetEditState()
        findViewById<Button>(R.id.btn_publish).isVisible = true
        findViewById<Button>(R.id.btn_cancel).isVisible = false
        findViewById<Button>(R.id.btn_republish).isVisible = false
        // 0 sends the next publish down the new-report path.
        reportId = 0
    }

    /** Clears the picked media. */
    fun resetEditState() {
        chosenItems.clear()
        // compressUpload is reset with the media, so a new selection starts uncompressed.
        compressUpload = false
        showChosenItems()
    }

    fun loadPage() {
        // A reply for a page that a reload from page 1 has since replaced is dropped.
        val requested = pageIndex
        ApiClient.teletextApi.getReportList(pageIndex, pageSize, channelId).enqueue(object : CommonCallback<ReportList>() {
            override fun onSuccess(data: ReportList) {
                if (requested != pageIndex) return
                if (pageIndex > 1) reportAdapter.addData(data.list) else reportAdapter.setList(data.list)
                // With 10 per page, a reply of 7 items ends paging while exactly 10 keeps it open
                // for another request.
                if (data.list.size < pageSize) reportAdapter.loadMoreModule.loadMoreEnd()
                else reportAdapter.loadMoreModule.loadMoreComplete()
            }

            override fun onError(e: Exception) {
                if (requested != pageIndex) return
                // Messageless errors show no toast but still fail the load-more footer.
                e.message?.let { showErrorToast(it) }
                reportAdapter.loadMoreModule.loadMoreFail()
                // Steps back so pageIndex names the last page that loaded; a failed page 1 stays
                // at 1.
                if (pageIndex > 1) pageIndex -= 1
            }
        })
    }

    /** Any change to the room's reports reloads the timeline from page 1. */
    override fun onReportChanged(cmd: String, status: Int) {
        // pageIndex and the adapter are changed on the UI thread, whatever thread delivers the
        // change.
        runOnUiThread {
            pageIndex = 1
            loadPage()
        }
    }

    /** Pass (1), reject (2) or delete (4) the report [id]. */
    fun auditItem(type: Int, id: Int) {
        ApiClient.teletextApi.auditReport(id, channelId, type).enqueue(AuditReportCallback(this, type))
    }

    fun showToast(message: String) {
        ToastUtils.showShort(message)
    }

    fun showSelectDialog() {
        ChoosePhotoAction(postSubscriberInit).invoke()
    }

    /** Opens the images; outside [onlyReview] the user may delete some, answered under 106. */
    fun handleUris(uris: ArrayList<Uri>, index: Int, onlyReview: Boolean) {
        val intent = Intent(this, ReviewImageActivity::class.java)
            .putParcelableArrayListExtra(ReviewImageActivity.KEY_URI_LIST, uris)
            .putExtra(ReviewImageActivity.KEY_POSITION, index)
            .putExtra(ReviewImageActivity.KEY_IS_ONLY_REVIEW, onlyReview)
        // Request 106 comes back to onActivityResult with the indexes to delete.
        ActivityUtils.startActivityForResult(this, intent, 106)
    }

    fun handleVideoUri(uri: Uri, onlyReview: Boolean) {
        val intent = Intent(this, ReviewVideoActivity::class.java)
            .putExtra(ReviewVideoActivity.KEY_URI, uri)
            .putExtra(ReviewVideoActivity.KEY_IS_ONLY_REVIEW, onlyReview)
        ActivityUtils.startActivity(intent)
    }

    private fun publish() {
        // Whitespace-only text with no media is refused; text alone or media alone is enough.
        if (findViewById<EditText>(R.id.et_text).text.isBlank() && chosenItems.isEmpty()) {
            showErrorToast("请输入内容或选择图片、视频")
            return
        }
        MireZoLoader.instance.show(this)
        completionScope.launch { preparePublish(this@TeletextRoomActivity) }
    }

    /** Uploads the picked video, or each picked image, then publishes the report. */
    fun upload() {
        completionScope.launch {
            val first = selectedItems().firstOrNull()
            // Only the first item decides the video path; in that case no images are uploaded.
            if (first?.type == ChooseItemType.LOCAL_VIDEO) {
                val uriRef = Ref.ObjectRef<Uri?>().apply { element = first.uri }
                @Suppress("UNCHECKED_CAST")
                launch(block = UploadVideoCoroutine(this@TeletextRoomActivity, compressUpload, uriRef, null)
                        as suspend CoroutineScope.() -> Unit)
                // This coroutine ends here; nothing below runs for a video and onUploadFinished is
                // not called from this method.
                return@launch
            }
            // Cleared each run so retrying after a failure does not repeat names.
            uploadedImages.clear()
            for (item in selectedItems()) {
                // Already-hosted images are kept by uri string without re-uploading, keeping the
                // grid's order.
                if (item.type == ChooseItemType.NET_IMAGE) {
                    uploadedImages.add(item.getUriString())
                } else if (item.type == ChooseItemType.LOCAL_IMAGE) {
                    // A uri that resolves to no file fails like an upload error.
                    val file = item.uri!!.resolveUploadFile()
                    val error = if (file == null) "图片读取失败" else UploadImageStep(this@TeletextRoomActivity, file).run()
                    // The first failure stops the loop; later items are not sent and the names so
                    // far stay until the next run clears them.
                    if (error != null) {
                        withContext(Dispatchers.Main) {
                            MireZoLoader.dismissAll()
                            showErrorToast(error)
                        }
                        return@launch
                    }
                }
            }
            // Reached only when every image uploaded; views are touched on Main.
            withContext(Dispatchers.Main) { onUploadFinished() }
        }
    }

    fun showUploadProgress(progress: Float) {
        VideoCompressProgressTask(progress).run()
    }

    suspend fun onFileUploaded(fileName: String, type: Int, size: Long) {
        uploadedImages.add(fileName)
        reportUploadedVideo(fileName, type, size)
    }

    /** Records an uploaded file (`Work/reportVideoUploadRecord`) under media type [type]. */
    suspend fun reportUploadedVideo(url: String, type: Int, size: Long): CommonResponse<String> {
        val call = ApiClient.commonApi.reportVideoUpload(url, roomTitle, "picText", type, 0, "", size)
        val response = CommonResponse<String>()
        // Suspends until UploadRecordCallback resumes with response; cancelling the coroutine
        // cancels the call through UploadRecordCancel.
        return suspendCancellableCoroutine {
            it.invokeOnCancellation(UploadRecordCancel(call))
            call.enqueue(UploadRecordCallback(it, String::class.java, call, response, true))
        }
    }

    /** Publishes the report, or republishes the one being re-edited, with the uploaded media. */
    fun onUploadFinished() {
        val text = findViewById<EditText>(R.id.et_text).text.toString()
        // A video counts only when the first item is NET_VIDEO.
        val video = chooseItems.firstOrNull()?.takeIf { it.type == ChooseItemType.NET_VIDEO }
        // Example: three images give type 1, images joined as "a,b,c" and an empty videoUrl; a
        // hosted video gives type 2 and empty images.
        val type = if (video != null) 2 else 1
        val images = if (video != null) "" else uploadedImages.joinToString(",")
        val videoUrl = video?.getUriString() ?: ""
        // A positive reportId republishes that report; 0 posts a new one.
        val call = if (reportId > 0) {
            ApiClient.teletextApi.rePublishTw(channelId, text, images, videoUrl, type, "", reportId)
        } else {
            ApiClient.teletextApi.publishTw(channelId, text, images, videoUrl, type, "")
        }
        call.enqueue(object : CommonCallback<String>() {
            override fun onSuccess(data: String) {
                MireZoLoader.dismissAll()
                showSuccessToast("发布成功")
                // The form is cleared only on success, so a failed publish keeps the user's input.
                clearForm()
                pageIndex = 1
                loadPage()
            }

            override fun onError(e: Exception) {
                MireZoLoader.dismissAll()
                // On failure the form and reportId stay, so the user can publish again.
                e.message?.let { showErrorToast(it) }
            }
        })
    }
}
