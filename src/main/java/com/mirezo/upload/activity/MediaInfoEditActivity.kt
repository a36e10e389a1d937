/*
 * Lets the user review media picked in the Matisse gallery, give each item a category and title,
 * and send the list back to the caller. onCreate reads the picked items from the
 * "key_restore_item" bundle, loads categories through getCategories, builds mediaList and hands it
 * to MediaEditAdapter, whose callbacks create categories, preview covers and remove items. The add
 * button reopens Matisse with mRestoreBundle so earlier picks stay selected, and onActivityResult
 * merges the new picks into mediaList. The upload button fills in empty titles and returns the
 * list with RESULT_OK.
 */
package com.mirezo.upload.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.activity.ReviewImageActivity
import com.mirezo.library.activity.ReviewVideoActivity
import com.mirezo.library.fliter.MediaSizeFilter
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.CommonResponseCallback
import com.mirezo.library.net.createScope
import com.mirezo.library.net.toastNoNetwork
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.widget.EditView
import com.mirezo.library.widget.MultiLineRadioGroup
import com.mirezo.upload.R
import com.mirezo.upload.adapter.MediaEditAdapter
import com.mirezo.upload.net.getMediaUploadApi
import com.mirezo.upload.net.response.MediaCategory
import com.mirezo.upload.net.response.MediaEditInfo
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.Item
import com.zhihu.matisse.internal.model.SelectedItemCollection
import java.util.EnumSet
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Acts as its own CoroutineScope by forwarding to scope, so each bare launch call here runs in the
 * context from createScope.
 */
class MediaInfoEditActivity : BaseActivity(), CoroutineScope {

    companion object {
        /**
         * Media types are coded 1 for video and 3 for image, and an item is kept only when its
         * type is greater than this value.
         */
        const val defaultCode = 0
    }

    /**
     * Set in onCreate before any listener that reads it is registered, and replaced on each picker
     * result. The picker uses it to restore the selection, and the delete callback passes it to
     * Matisse.b.
     */
    private lateinit var mRestoreBundle: Bundle

    /**
     * Built on the first add-category request and then reused, so its EditView and confirm handler
     * are shared by every later request.
     */
    private var categoryDialog: AlertDialog? = null

    /**
     * Type of the row that last asked for a new category. It is stored here because the dialog's
     * confirm handler is created only once and cannot capture each request's arguments.
     */
    private var mssType: Int = 0

    /**
     * Adapter position of that same row. After the category list is refreshed, this row gets a
     * radio button checked.
     */
    private var selectedPosition: Int = 0

    private val scope = createScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val mediaList = ArrayList<MediaEditInfo>()

    private val adapter = MediaEditAdapter()

    //选取参数
    private val mimeTypeSet by lazy {
        // Still images (PNG, JPEG) plus several video containers. It is built lazily on the first
        // picker launch.
        EnumSet.of(
            MimeType.PNG,
            MimeType.JPEG,
            MimeType.MPEG,
            MimeType.MP4,
            MimeType.QUICKTIME,
            MimeType.THREEGPP,
            MimeType.THREEGPP2,
            MimeType.MKV,
            MimeType.WEBM,
            MimeType.TS,
            MimeType.AVI
        )
    }
    private val mediaSizeFilter by lazy { MediaSizeFilter() }
    private val glideEngine by lazy { GlideEngine() }

    /**
     * Only handles request code 117, the code passed to forResult by the add button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 117) {
            mRestoreBundle = Matisse.obtainRestoreBundle(data)
            val itemList =
                mRestoreBundle.getParcelableArrayList<Item>(SelectedItemCollection.STATE_SELECTION)
            // Rebuilds the list in the new selection's order and reuses the existing MediaEditInfo
            // when the URI strings match, so titles and categories the user already set survive.
            // For example, if mediaList is [A(edited), B] and the picker returns [B, C], the
            // result is [B(existing), new C], and A is dropped.
            if (itemList != null) {
                val newList = ArrayList<MediaEditInfo>()
                itemList.forEach {
                    val existInfo = mediaList.find { info ->
                        info.uri.toString() == it.uri.toString()
                    }
                    if (existInfo != null) {
                        newList.add(existInfo)
                    } else {
                        // Items that are neither video nor image get -1, so the type > defaultCode
                        // check leaves them out.
                        val type = when {
                            it.isVideo -> 1
                            it.isImage -> 3
                            else -> -1
                        }
                        if (type > defaultCode) {
                            newList.add(MediaEditInfo(it.uri, type, "", 0, ""))
                        }
                    }
                }
                mediaList.clear()
                mediaList.addAll(newList)
                adapter.notifyDataSetChanged()
                // The button label shows the item count, so it is refreshed every time mediaList
                // changes.
                findViewById<Button>(R.id.btn_start_upload).text = "开始回传(${mediaList.size})"
            }
        }
    }

    /**
     * Marks the result as canceled so the caller does not treat going back as a finished edit.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_info_edit)

        // A missing bundle or selection list means the caller passed bad arguments. The activity
        // then shows an error and finishes before any listener is set up.
        val restoreBundle = intent.getBundleExtra("key_restore_item")
        if (restoreBundle == null) {
            showErrorAndFinish("参数传递错误")
            return
        }
        this.mRestoreBundle = restoreBundle
        mediaList.clear()
        val itemList = restoreBundle.getParcelableArrayList<Item>(SelectedItemCollection.STATE_SELECTION)
        if (itemList == null) {
            showErrorAndFinish("参数传递错误")
            return
        }

        // Categories are fetched before the list is filled. If the fetch fails, an error toast is
        // shown, but the items are still listed and the adapter gets no categories.
        launch(Dispatchers.Main) {
            MireZoLoader.instance.show(this@MediaInfoEditActivity)
            val cateResponse = getCategories()
            MireZoLoader.instance.dismissAll()
            if (cateResponse.hasData()) {
                adapter.mediaCategory = cateResponse.data
            } else {
                showErrorToast(cateResponse.errorMsg)
            }

            // Non-media items map to defaultCode and are skipped by the check below.
            itemList.forEach {
                val type = when {
                    it.isVideo -> 1
                    it.isImage -> 3
                    else -> defaultCode
                }
                if (type > defaultCode) {
                    mediaList.add(MediaEditInfo(it.uri, type, "", 0, ""))
                }
            }
            findViewById<Button>(R.id.btn_start_upload).text = "开始回传(${mediaList.size})"

            adapter.mediaEditInfoData = mediaList
            // Wires the adapter's row callbacks: create a category, preview a cover, delete an
            // item and report a limit.
            adapter.itemSubscriberCallback = {
                //新增分组
                onAddCategoryListener = { mssType, position ->
                    this@MediaInfoEditActivity.mssType = mssType
                    this@MediaInfoEditActivity.selectedPosition = position
                    if (categoryDialog == null) {
                        // Names of new categories are capped at 50 characters.
                        val view = EditView(this@MediaInfoEditActivity, null)
                        view.setMaxLength(50)
                        categoryDialog = AlertDialog.Builder(this@MediaInfoEditActivity)
                            .setTitle(R.string.create_category)
                            .setView(view)
                            .setPositiveButton(R.string.confirm) { _, _ ->
                                this@MediaInfoEditActivity.launch(Dispatchers.Main) {
                                    // The text is read and then cleared at once, so the reused
                                    // dialog opens empty next time, even when the input is
                                    // rejected.
                                    val categoryName = view.getEditContent()
                                    view.clearEditText()
                                    if (categoryName.isBlank()) {
                                        showErrorToast("请输入分组名称")
                                        return@launch
                                    }
                                    MireZoLoader.instance.show(this@MediaInfoEditActivity)
                                    // Turns the enqueued createCategory call into a suspend call.
                                    // It resumes exactly once, with data on success or errorMsg on
                                    // failure. Cancelling the coroutine cancels the HTTP call.
                                    val response = suspendCancellableCoroutine<CommonResponse<Int>> {
                                        val response = CommonResponse<Int>()
                                        // Sends the name together with the stored mssType, which
                                        // is the type of the row that opened the dialog.
                                        val call = getMediaUploadApi(ApiClient.instance)
                                            .createCategory(categoryName, this@MediaInfoEditActivity.mssType)
                                        it.invokeOnCancellation { _ ->
                                            call.cancel()
                                        }
                                        call.enqueue(object :
                                            CommonResponseCallback<Int>(Int::class.javaObjectType) {
                                            override fun onError(errorMsg: String, netError: Boolean) {
                                                response.errorMsg = errorMsg
                                                if (netError) {
                                                    toastNoNetwork()
                                                }
                                                it.resume(response)
                                            }

                                            override fun onSuccess(data: Int) {
                                                response.data = data
                                                it.resume(response)
                                            }
                                        })
                                    }
                                    //创建失败
                                    if (!response.hasData()) {
                                        // On failure the loader is dismissed here, because the
                                        // early return skips the dismiss call at the end.
                                        showErrorToast(response.errorMsg)
                                        MireZoLoader.instance.dismissAll()
                                        return@launch
                                    }

                                    // Loads the categories again so the new category appears, then
                                    // redraws the radio groups of the rows currently bound on
                                    // screen.
                                    val newCategoryResponse = getCategories()
                                    if (newCategoryResponse.hasData()) {
                                        adapter.mediaCategory = newCategoryResponse.data
                                        // Copies selectedPosition into a local before the loop
                                        // below.
                                        val position = selectedPosition
                                        adapter.recyclerViewRef?.get()?.let { rv ->
                                            for (i in 0 until adapter.mediaEditInfoData.size) {
                                                // Rows with no bound view holder are skipped.
                                                val vh = rv.findViewHolderForAdapterPosition(i) ?: continue
                                                // The category type is read by the holder's
                                                // adapterPosition, which is then used to rebuild
                                                // that row's buttons through updateCategoryButtons.
                                                val mssType = adapter.mediaEditInfoData[vh.adapterPosition].mssType
                                                val rgCategory = vh.itemView.findViewById<MultiLineRadioGroup>(R.id.rg_category)
                                                adapter.updateCategoryButtons(
                                                    mssType, rgCategory
                                                )
                                                // For the row that asked for the category, children
                                                // are scanned from last to first and the first
                                                // visible one is checked. For example, with five
                                                // buttons where the last two are hidden, the button
                                                // at index 2 is checked.
                                                if (position == i) {
                                                    val lastIndex = rgCategory.childCount - 1
                                                    for (j in lastIndex downTo 0) {
                                                        // Null children are skipped, so the scan goes on to
                                                        // the child before.
                                                        val button = rgCategory.getChildAt(j) as RadioButton? ?: continue
                                                        if (button.visibility == View.VISIBLE) {
                                                            rgCategory.check(button.id)
                                                            break
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // The new category was saved, but the list could not be
                                        // reloaded, so the rows keep their old buttons.
                                        showErrorToast(newCategoryResponse.errorMsg)
                                    }
                                    MireZoLoader.instance.dismissAll()
                                }

                            }
                            .setNegativeButton(R.string.cancel) { _, _ ->
                                view.clearEditText()
                            }.create()
                    }
                    categoryDialog!!.show()
                }

                onCoverClickListener = { type, uri ->
                    when(type) {
                        // Images (type 3) open the review screen as a one-item list at position 0
                        // in review-only mode. Videos (type 1) open the video review screen. Any
                        // other type does nothing.
                        3 -> ActivityUtils.startActivity(Bundle().apply {
                            putParcelableArrayList("key_uri_list", arrayListOf(uri))
                            putInt("key_position", 0)
                            putBoolean("key_is_only_review", true)
                        }, this@MediaInfoEditActivity, ReviewImageActivity::class.java)
                        1 -> ActivityUtils.startActivity(Bundle().apply {
                            putParcelable("key_uri", uri)
                            putBoolean("key_is_only_review", true)
                        }, this@MediaInfoEditActivity, ReviewVideoActivity::class.java)
                    }
                }

                onDeleteListener = { item, position ->
                    showDialog(message = "确认取消上传此媒资吗？", onPositiveClick = { _, _ ->
                        Matisse.b(item.uri, this@MediaInfoEditActivity.mRestoreBundle)
                        mediaList.remove(item)
                        adapter.notifyItemRemoved(position)
                        findViewById<Button>(R.id.btn_start_upload).text = "开始回传(${mediaList.size})"
                    })
                }
                onLimitReachedListener = {
                    showErrorToast(it)
                }
            }
            // The adapter is attached only after the category request finishes, so the list
            // appears once loading is done.
            findViewById<RecyclerView>(R.id.rv_media_info_list).adapter = adapter
        }

        //新增媒资
        findViewById<ImageButton>(R.id.ib_add).setOnClickListener {
            // The picker opens only after the storage permission group is granted.
            PermissionUtils.permission("STORAGE").callback { isAllGranted, _, _, _ ->
                if (isAllGranted) {
                    // Opens the gallery with up to 20 items and pre-selects the items in
                    // mRestoreBundle. The result comes back to onActivityResult under code 117.
                    Matisse.from(this@MediaInfoEditActivity).choose(mimeTypeSet, false)
                        .maxSelectable(20)
                        .spanCount(4)
                        .theme(R.style.Matisse_Mirezo)
                        .capture(false)
                        .countable(true)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        .thumbnailScale(0.6f)
                        .imageEngine(glideEngine)
                        .addFilter(mediaSizeFilter)
                        .showSingleMediaType(false)
                        .restoreSelectedItem(true)
                        .restoreSelectedThing(mRestoreBundle)
                        .forResult(117)
                } else {
                    // If the permission is denied, only a toast is shown and nothing else changes.
                    showErrorToast("拒绝权限将无法使用该功能")
                }
            }.request()
        }

        //开始回传
        findViewById<Button>(R.id.btn_start_upload).setOnClickListener {
            // The button is disabled to block a second tap while titles are generated. It is not
            // re-enabled, because the activity finishes when the work is done.
            it.isEnabled = false
            launch(Dispatchers.Main) {
                MireZoLoader.instance.show(this@MediaInfoEditActivity)
                // The 100 ms delay before each item keeps the millisecond timestamps at least 100
                // ms apart, so the generated titles differ from one another.
                mediaList.forEach {
                    delay(100)
                    if (it.title.isEmpty()) {
                        val prefix = "sr_2_"
                        // Needs stored user info here. With user id 42, a title becomes "sr_2_42_"
                        // followed by the current time in milliseconds. Titles the user typed are
                        // left unchanged.
                        val id = UserInfoHolder.getUserInfo()!!.info.id
                        it.title = "$prefix${id}_${System.currentTimeMillis()}"
                    }
                }
                MireZoLoader.instance.dismissAll()
                // A new ArrayList copy of mediaList is returned to the caller under
                // "key_data_list".
                Intent().let { intent ->
                    intent.putExtra("key_data_list", ArrayList(mediaList))
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    /**
     * Works like the create-category wrapper. The returned response holds either the category data
     * or an error message.
     */
    private suspend fun getCategories(): CommonResponse<MediaCategory> {
        val call = getMediaUploadApi(ApiClient.instance).getCategoryList()
        val cateResponse = CommonResponse<MediaCategory>()
        // Cancelling the calling coroutine also cancels the enqueued request.
        return suspendCancellableCoroutine {
            it.invokeOnCancellation { _ ->
                call.cancel()
            }
            call.enqueue(object : CommonResponseCallback<MediaCategory>(MediaCategory::class.java) {
                // A network error also shows the no-network toast, and errorMsg is always filled
                // in, so callers only need to check hasData.
                override fun onError(errorMsg: String, netError: Boolean) {
                    cateResponse.errorMsg = errorMsg
                    if (netError) {
                        toastNoNetwork()
                    }
                    it.resume(cateResponse)
                }

                override fun onSuccess(data: MediaCategory) {
                    cateResponse.data = data
                    it.resume(cateResponse)
                }
            })
        }
    }

}
