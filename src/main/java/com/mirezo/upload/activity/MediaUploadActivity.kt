/*
 * Shows the user's media uploads as a vertical list of uploader views and lets the user add more.
 * On creation it loads saved upload records from the database on the IO dispatcher and builds one
 * view per record on the main thread, showing the empty placeholder when there are none. Adding
 * takes two result steps: the picker returns URIs under request 118, which are forwarded to
 * MediaInfoEditActivity, and its edited list comes back under request 119 and becomes new uploader
 * views. Every view gets the same done callback, which removes it from the list, and onDestroy
 * detaches each view from its upload scope.
 */
package com.mirezo.upload.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.view.children
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.db.MireZoDB
import com.mirezo.library.fliter.MediaSizeFilter
import com.mirezo.library.widget.CustomActionBar
import com.mirezo.upload.R
import com.mirezo.upload.net.MediaUploaderManager
import com.mirezo.upload.net.response.MediaEditInfo
import com.mirezo.upload.widget.MediaEmptyView
import com.mirezo.upload.widget.MediaUploaderView
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.EnumSet

/**
 * 媒体文件上传
 *
 */
class MediaUploadActivity : BaseActivity() {

    companion object {
        const val placeholderCode = 0
    }

    /**
     * Image and video types offered in the picker; EnumSet keeps one entry per type.
     */
    private val mimeTypeSet: Set<MimeType> by lazy {
        EnumSet.of(
            MimeType.PNG, MimeType.JPEG, MimeType.MPEG,
            MimeType.MP4, MimeType.QUICKTIME,
            MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.MKV, MimeType.WEBM, MimeType.TS, MimeType.AVI
        )
    }

    private val mediaSizeFilter by lazy { MediaSizeFilter() }
    private val glideEngine by lazy { GlideEngine() }
    /**
     * Shared by every uploader view: it removes the finished view from the container and, once the
     * container has no children left, shows the empty placeholder again.
     */
    private val taskDoneCallback: (View) -> Unit = { needRemoveView ->
        val llUploaderContainer = findViewById<LinearLayout>(R.id.ll_uploader_container)
        llUploaderContainer.removeView(needRemoveView)
        if (llUploaderContainer.childCount == 0) {
            val mediaEmptyView = findViewById<MediaEmptyView>(R.id.media_empty_view)
            mediaEmptyView.visibility = View.VISIBLE
        }
    }

    // ========================== REGION Activity 生命周期 ==========================
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored for both request codes.
        if (data == null || resultCode != RESULT_OK) {
            return
        }

        when (requestCode) {
            119 -> {
                // Result of the edit screen started below with code 119; a missing or empty list
                // shows the placeholder instead of adding views.
                val resultList = data.getParcelableArrayListExtra<MediaEditInfo>("key_data_list")
                if (resultList.isNullOrEmpty()) {
                    findViewById<MediaEmptyView>(R.id.media_empty_view).visibility = View.VISIBLE
                } else {
                    findViewById<MediaEmptyView>(R.id.media_empty_view).visibility = View.GONE
                    // Views are added one at a time on the main thread, with a 100 ms suspension
                    // after each item, so five items take about half a second to all appear.
                    CoroutineScope(Dispatchers.Main).launch {
                        resultList.forEach { info ->
                            val scope = MediaUploaderManager.fetchUploadScopeNeverNull(info)
                            val uploaderView = MediaUploaderView(this@MediaUploadActivity, null)
                            findViewById<LinearLayout>(R.id.ll_uploader_container).addView(uploaderView)
                            uploaderView.setUploaderScope(scope)
                            uploaderView.setTaskDoneCallback(taskDoneCallback)
                            delay(100)
                        }
                    }
                }
            }

            118 -> {
                // Picker result from forResult(118); the selected URIs and the restore bundle go
                // unchanged to the edit screen, whose answer returns as 119.
                val selection = data.getParcelableArrayListExtra<Uri>("extra_result_selection") as ArrayList<Uri>
                val bundle = data.getBundleExtra("extra_result_restore_thing")

                val intent = Intent(this@MediaUploadActivity, MediaInfoEditActivity::class.java)
                intent.putExtra("key_uri_list", selection)
                intent.putExtra("key_restore_item", bundle)
                ActivityUtils.startActivityForResult(this@MediaUploadActivity, intent, 119)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_upload)
        findViewById<CustomActionBar>(R.id.action_bar).setOnRightButtonClickListener {
            // 【上传列表按钮】
            ActivityUtils.startActivity(this@MediaUploadActivity, MediaListActivity::class.java)
        }
        findViewById<ImageButton>(R.id.ib_choose_media).setOnClickListener {
            // 【mss 文件选择按钮】
            val llUploaderContainer = findViewById<LinearLayout>(R.id.ll_uploader_container)
            // The list holds at most 20 uploader views. This check counts only views already in
            // the container, and the picker separately allows up to 20 items per selection.
            if (llUploaderContainer.childCount >= 20) {
                showErrorToast("任务列表已经达到上限")
            } else {
                // The picker opens only after the storage permission is granted; a refusal shows a
                // toast instead.
                PermissionUtils.permission("STORAGE")
                    .callback { isAllGranted: Boolean, _, _, _ ->
                        if (isAllGranted) {
                            Matisse
                                .from(this@MediaUploadActivity)
                                // image: jpg png、video: mp4 x-matroska webm mpeg video/MP2T avi
                                .choose(mimeTypeSet, false)
                                .countable(true)
                                .maxSelectable(20)
                                .spanCount(4)
                                .theme(R.style.Matisse_Mirezo)
                                .capture(false)
                                .originalEnable(true)
                                .maxOriginalSize(1)
                                .imageEngine(glideEngine)
                                .addFilter(mediaSizeFilter)
                                .showSingleMediaType(false)
                                .thumbnailScale(0.6f)
                                .forResult(118)
                        } else {
                            showErrorToast("拒绝权限将无法使用该功能")
                        }
                    }.request()
            }
        }

        // Restores earlier uploads: the DAO query runs on IO, and the views are built on Main once
        // withContext returns.
        CoroutineScope(Dispatchers.Main).launch {
            val uploadInfoList = withContext(Dispatchers.IO) {
                MireZoDB.mediaUploadDao.queryAll()
            }
            if (uploadInfoList.isNullOrEmpty()) {
                // 占位图
                val mediaEmptyView = findViewById<MediaEmptyView>(R.id.media_empty_view)
                mediaEmptyView.visibility = View.VISIBLE
            } else {
                findViewById<MediaEmptyView>(R.id.media_empty_view).visibility = View.GONE
                uploadInfoList.forEach { mediaUploadInfo ->
                    val uploaderView = MediaUploaderView(this@MediaUploadActivity, null /* no attrs */)
                    findViewById<LinearLayout>(R.id.ll_uploader_container).addView(uploaderView)
                    // Each stored record is mapped to its upload scope; the view shows that
                    // scope's state and reports completion through taskDoneCallback.
                    uploaderView.setUploaderScope(MediaUploaderManager.fetchUploadScopeNeverNull(mediaUploadInfo))
                    uploaderView.setTaskDoneCallback(taskDoneCallback)
                }
            }
        }
    }

    override fun onDestroy() {
        // Runs before super.onDestroy, while the view tree can still be reached. For each uploader
        // view it clears the scope's callback and sets coverDisabled, so a scope that keeps
        // running no longer calls back into this activity's views.
        findViewById<LinearLayout>(R.id.ll_uploader_container).children.forEach { child ->
            if (child is MediaUploaderView) {
                child.uploaderScope.callback = null
                child.coverDisabled = true
            }
        }
        super.onDestroy()
    }

    // ========================== REGION Activity 生命周期 ==========================
}
