/*
 * Collects a text description and up to four JPEG or PNG screenshots, uploads the local images one
 * at a time, then submits the text together with the uploaded image names. photoUris is the shared
 * state: the picker result fills it with local content or file Uris, uploadImage replaces each
 * entry in place with the Uri parsed from the server's fileName, and commitFeedback refuses to
 * send while any local Uri remains. The submit button finds the first local entry and starts the
 * upload chain there, or submits directly when nothing is local.
 */
package com.mirezo.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.mirezo.R
import com.mirezo.adapter.ScreenShotAdapter
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.fliter.MediaSizeFilter
import com.mirezo.library.fliter.NoEmojiFilter
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.RequestBodyUtil
import com.mirezo.library.net.response.ImageUploadResponse
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.utils.uriToFile
import com.mirezo.library.widget.Divider
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import kotlinx.android.synthetic.main.activity_product_feedback.*
import java.util.EnumSet

class ProductFeedbackActivity : BaseActivity() {

    /**
     * Holds both local Uris (scheme content or file) and already uploaded ones; the scheme is the
     * only way the other methods tell which entries still need uploading.
     */
    private val photoUris by lazy { arrayListOf<Uri>() }
    /**
     * Receives this same list instance, so in-place edits to photoUris show once
     * notifyDataSetChanged is called.
     */
    private val screenShotAdapter by lazy {
        ScreenShotAdapter(
            this@ProductFeedbackActivity,
            photoUris,
            4
        )
    }

    /**
     * Picker state returned in onActivityResult and handed back to saveInstanceState on the next
     * launch and to Matisse.b on removal; it stays null until the first successful pick.
     */
    private var restoreBundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_feedback)
        rv_select_photo.adapter = screenShotAdapter
        rv_select_photo.addItemDecoration(
            Divider.Builder()
                .setColor(getColor(R.color.transparent))
                .setHeight(resources.getDimensionPixelSize(R.dimen.dp_8)).create()
        )
        screenShotAdapter.onAddClick = {
            // 点击 加号
            PermissionUtils.permission("STORAGE")
                .callback(object : PermissionUtils.SingleCallback {
                    override fun callback(
                        isAllGranted: Boolean,
                        granted: MutableList<String>,
                        deniedForever: MutableList<String>,
                        denied: MutableList<String>
                    ) {
                        if (isAllGranted) {
                            val selectedUris = arrayListOf<Uri>()
                            // The selection arrives through onActivityResult under request code
                            // 111, so that handler, not this builder, fills photoUris.
                            Matisse.from(this@ProductFeedbackActivity)
                                .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG))
                                .maxSelectable(4)
                                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                                .theme(R.style.Matisse_Mirezo)
                                .spanCount(3)
                                .capture(false)
                                .addFilter(MediaSizeFilter())
                                .countable(true)
                                .thumbnailScale(0.6f)
                                .imageEngine(GlideEngine())
                                .originalEnable(true)
                                .setOnSelectedListener { uriList, _ ->
                                    // 选择图片回调
                                    selectedUris.clear()
                                    selectedUris.addAll(uriList)
                                }
                                .saveInstanceState(restoreBundle)
                                .forResult(111)
                        } else {
                            showErrorToast("拒绝权限将无法使用该功能")
                        }
                    }
                })
                .request()
        }
        // Removing an entry shifts every later index down by one, so the whole list is redrawn
        // rather than a single item.
        screenShotAdapter.onPhotoClick = { index ->
            // 点击某一张照片
            val uri = photoUris.removeAt(index)
            Matisse.b(uri, restoreBundle)
            screenShotAdapter.notifyDataSetChanged()
        }

        // Uses the same 500-minus-length rule as afterTextChanged, so text already present at
        // creation is counted.
        tv_word_remaining.text =
            (500 - et_description.length()).toString()

        et_description.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // A null Editable shows the full 500.
                tv_word_remaining.text = s?.run {
                    (500 - length).toString()
                } ?: (500).toString()
            }
        })

        // The 500-character cap matches the counter's base, so typed text cannot push the
        // remaining count below zero.
        et_description.filters = arrayOf(
            InputFilter.LengthFilter(500),
            NoEmojiFilter()
        )

        btn_submit_feedback.setOnClickListener {
            // 提交反馈内容和图片
            val content = et_description.text.toString()
            if (content.isBlank()) {
                showErrorToast("请输入反馈内容")
                return@setOnClickListener
            }
            // From here, each path that ends the attempt calls MireZoLoader.dismissAll.
            MireZoLoader.show(this@ProductFeedbackActivity)
            // With no photos the feedback goes out at once with an empty image string.
            if (photoUris.size == 0) {
                // 没有添加图片
                commitFeedback(this@ProductFeedbackActivity)
            } else {
                // Looks for the first entry that is still local and starts the upload chain there.
                // If every entry is already remote, for example after an earlier attempt replaced
                // them all, the last iteration submits directly. Example: [remote, content,
                // content] starts uploadImage at index 1; [remote, remote] reaches index 1 ==
                // lastIndex and calls commitFeedback.
                for (index in photoUris.withIndex()) {
                    val uri = index.value
                    if (uri.scheme == "content" || uri.scheme == "file") {
                        uploadImage(this@ProductFeedbackActivity, index.index)
                        break
                    }
                    if (index.index == photoUris.lastIndex) {
                        commitFeedback(this@ProductFeedbackActivity)
                    }
                }
            }
        }

    }

    /**
     * Uploads the entry at index, swaps it for the server's Uri, then moves to index + 1 until the
     * last entry, after which it submits. Calls are chained through the callbacks, so only one
     * upload is in flight at a time.
     */
    private fun uploadImage(activity: ProductFeedbackActivity, index: Int) {
        val uri = photoUris[index]
        val file = uri.uriToFile()
        if (file != null) {
            val body = RequestBodyUtil.buildAppUploadBody(file)
            ApiClient.getCommonApi().uploadImage(body)
                .enqueue(object :
                    CommonCallback<ImageUploadResponse>() {
                    override fun onSuccess(data: ImageUploadResponse) {
                        //action 可用于本地存储信息，构造Dialog提示信息以及隐藏 progressBar等操作
                        photoUris[index] = Uri.parse(data.fileName)
                        // Example with three photos: index 0 succeeds and goes on to 1, 1 goes on
                        // to 2, and at 2 == lastIndex the feedback is committed.
                        if (index < photoUris.lastIndex) {
                            // 遍历下一个
                            uploadImage(activity, index + 1)
                        } else {
                            commitFeedback(activity)
                        }
                    }

                    // The chain stops here and later entries are left as they were.
                    override fun onError(e: Exception) {
                        MireZoLoader.dismissAll()
                        e.message?.run {
                            showErrorToast(this)
                        }
                        LogUtils.eTag(
                            activity.simpleName,
                            e
                        )
                    }
                })
        } else {
            // uriToFile gave no file, so nothing is sent and the chain ends.
            MireZoLoader.dismissAll()
            showErrorToast("文件可能已经不存在")
        }
    }

    private fun commitFeedback(activity: ProductFeedbackActivity) {
        // Any content or file Uri still present means an upload never completed, so nothing is
        // sent.
        for (uri in activity.photoUris) {
            if (uri.scheme == "content" || uri.scheme == "file") {
                // 网络上传出现问题
                MireZoLoader.dismissAll()
                showErrorToast("图片上传出了问题, 请重试")
                return
            }
        }
        // Joins the entries with commas, then deleteCharAt drops the trailing one; for [a, b] the
        // builder holds "a,b," and yields "a,b". It runs only when the list is non-empty, so
        // lastIndex is valid.
        val imageContent = if (photoUris.size > 0) {
            val stringBuilder = StringBuilder()
            activity.photoUris.forEach {
                stringBuilder.append(it.toString())
                stringBuilder.append(",")
            }
            stringBuilder.deleteCharAt(stringBuilder.lastIndex)
            stringBuilder.toString()
        } else {
            ""
        }
        // Reads the description from the view again at submit time, because this method works
        // through the activity passed in.
        val et_description = activity.findViewById<EditText>(R.id.et_description)
        val content = et_description.text.toString()

        ApiClient.getCommonApi().submitProductFeedback(imageContent, content)
            .enqueue(object :
                CommonCallback<String>() {
                override fun onSuccess(data: String) {
                    //action 可用于本地存储信息，构造Dialog提示信息以及隐藏 progressBar等操作
                    showSuccessToast(data)
                    MireZoLoader.dismissAll()
                    ActivityUtils.finishActivity(activity, true)
                }

                override fun onError(e: Exception) {
                    MireZoLoader.dismissAll()
                    e.message?.run {
                        showErrorToast(this)
                    }
                    LogUtils.eTag(
                        activity.simpleName,
                        e
                    )
                }
            })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the 111 request code passed to forResult, and acts only on a confirmed result
        // that carries data.
        if (requestCode == 111 && resultCode == RESULT_OK && data != null) {
            // 选择图片回调
            // uri 地址并不一定是可用的地址
            val uriList = data.getParcelableArrayListExtra<Uri>("extra_result_selection")
            // Saved so the next picker launch and later removals can use the picker's state.
            restoreBundle = data.getBundleExtra("extra_result_restore_thing")
            // The list is replaced rather than extended, so after a pick it holds exactly the
            // picker's selection.
            photoUris.clear()
            if (uriList.isNotEmpty()) {
                photoUris.addAll(uriList)
            }
            screenShotAdapter.notifyDataSetChanged()
        }
    }

}
