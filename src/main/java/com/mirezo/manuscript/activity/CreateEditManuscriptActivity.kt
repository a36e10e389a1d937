/*
 * Hosts the screen for creating or editing a manuscript: a title field, a category radio group, a
 * list of cover images and a bundled HTML editor page in a WebView that calls back into this
 * activity through the "androidJs" bridge. onCreate wires the views and handlers, and
 * loadManuscript fills them when an existing id arrives in the intent. Saving, leaving and
 * submitting all read the editor through getContent(), unwrap the returned string and pass through
 * submitContent, which validates and then either saves the draft or requests the audit list on the
 * way to publish. manuscriptId (-1 until the manuscript exists on the server), content,
 * coverUriList, categoryId and hasUnsavedChanges are shared by every one of these paths. cameraUri
 * carries the crop output location from startCrop to onActivityResult.
 */
package com.mirezo.manuscript.activity

import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.PermissionUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.adapter.PopupListAdapter
import com.mirezo.library.fliter.MediaSizeFilter
import com.mirezo.library.fliter.NoEmojiFilter
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.RequestBodyUtil
import com.mirezo.library.net.awaitCommonResponse
import com.mirezo.library.net.response.ImageUploadResponse
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.createMediaStoreImageUri
import com.mirezo.library.utils.startCropActivity
import com.mirezo.library.utils.uriToFile
import com.mirezo.library.widget.CustomActionBar
import com.mirezo.library.widget.Divider
import com.mirezo.library.widget.EmptyView
import com.mirezo.library.widget.MultiLineRadioGroup
import com.mirezo.manuscript.R
import com.mirezo.manuscript.adapter.ChooseCoverAdapter
import com.mirezo.manuscript.net.manuscriptApi
import com.mirezo.manuscript.net.response.ManuscriptInfo
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import java.util.EnumSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 创建/编辑稿件页面
 */
class CreateEditManuscriptActivity : BaseActivity() {
    /**
     * Set in onBackPressed when the editor text differs from content, cleared after a successful
     * publish of a new manuscript; autoSave submits only while it is true.
     */
    var hasUnsavedChanges = false
    /**
     * Built on the first showPopupWindowMenu call and reused afterwards, so its adapter, anchor
     * and listener stay those of that first call.
     */
    var popupMenu: ListPopupWindow? = null
    /**
     * Output location for the cropper, created in startCrop just before the crop screen opens;
     * result codes 122 and 123 read it and then reset it to null.
     */
    private var cameraUri: Uri? = null
    /**
     * True after loadManuscript fails; onBackPressed then leaves without deleting, because there
     * is no loaded draft to discard.
     */
    private var loadFailed = false
    /**
     * loadManuscript pushes content into the editor only when this is true; otherwise the text
     * stays only in content.
     */
    var webViewReady = false
    var addCategoryDialog: AlertDialog? = null

    private var coverNoticeHeight = 0

    /**
     * Target height that save() animates ll_form_data back up to when the form has been collapsed
     * to 0.
     */
    var formHeight = 0
    /**
     * save() starts a new animation only when none is running, so repeated save calls do not stack
     * animations.
     */
    var heightAnimator: ValueAnimator? = null

    companion object

    /**
     * -1 means the manuscript does not yet exist on the server; submitContent and publish then
     * call the create endpoints, and deleteManuscript just finishes instead of calling the server.
     */
    var manuscriptId = -1
    var selectedProcessIndex = 0
    var manuscriptTitle = ""
    var author: String

    /**
     * The !! throws during construction if no user info is held; loadManuscript later replaces
     * this with the server's author.
     */
    init {
        author = UserInfoHolder.userInfo!!.info.name
    }

    /**
     * The same list instance is handed to coverAdapter, so every change here must be followed by a
     * notify call; its order is the order selectedUrisString sends.
     */
    val coverUriList: ArrayList<Uri> by lazy { ArrayList() }
    var categoryId = -1
    var content = ""
    var previewUrl = ""
    val coverAdapter: ChooseCoverAdapter by lazy { ChooseCoverAdapter(coverUriList) }
    /**
     * The editor page starts loading and the categories request is sent before the intent is read,
     * so both run alongside loadManuscript when an id is present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_manuscript)
        val webView = findViewById<WebView>(R.id.web_view)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val webSettings = webView.settings
        // JavaScript is required both for the editor page and for the
        // getContent/setContent/showToolbar calls made through evaluateJavascript.
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportZoom(false)
        webSettings.loadsImagesAutomatically = true
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // LOAD_NO_CACHE makes the WebView fetch resources fresh rather than from its HTTP cache on
        // every load.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webViewClient = ManuscriptWebViewClient(this)
        webView.webChromeClient = WebChromeClient()
        // Exposes this activity to the page as androidJs; only the methods marked
        // @JavascriptInterface (showToast, save, upDataImg) are callable from script.
        webView.addJavascriptInterface(this, "androidJs")
        webView.loadUrl("file:///android_asset/dist/index.html");
        ApiClient.manuscriptApi.getCategories().enqueue(CategoriesCallback(this, false))
        manuscriptId = intent.getIntExtra("key_manuscript_id", -1)
        val actionBar = findViewById<CustomActionBar>(R.id.action_bar)
        // Until the manuscript has an id this button uses MenuButtonClickHandler; loadManuscript
        // and onManuscriptIdChanged replace it with OpenMenuClickListener.
        actionBar.setOnRightButtonClickListener(
            MenuButtonClickHandler(
                this@CreateEditManuscriptActivity
            )
        )
        actionBar.setOnBackClickListener(BackClickHandler(this))
        val rvCovers = findViewById<RecyclerView>(R.id.rv_covers)
        rvCovers.adapter = coverAdapter
        // A transparent divider 10dp wide is used purely as spacing between cover thumbnails.
        val builder = Divider.Builder()
        builder.setColor(getColor(R.color.transparent))
        val dividerSpace = resources.getDimensionPixelSize(R.dimen.dp_10)
        val divider = builder.divider
        divider.dividerWidth = dividerSpace
        rvCovers.addItemDecoration(divider)
        val etTitle = findViewById<EditText>(R.id.et_manuscript_title)
        etTitle.addTextChangedListener(TitleTextWatcher(this))
        // Titles are capped at 64 characters and passed through NoEmojiFilter as they are typed or
        // pasted.
        etTitle.filters = arrayOf(
            InputFilter.LengthFilter(64)
            , NoEmojiFilter()
        )
        coverAdapter.subscriberCallback = CoverSubscriberInit(this)
        etTitle.onFocusChangeListener = TitleFocusListener(this)
        val rg = findViewById<MultiLineRadioGroup>(R.id.rg_category)
        rg.setOnCheckedChangeListener(CategoryCheckedListener(this))
        webView.setOnTouchListener(FormTouchListener(this))
        // Only an id taken from the intent triggers a load; with the default -1 the screen starts
        // empty in create mode.
        if (manuscriptId != -1) {
            loadManuscript()
        }
    }

    /**
     * Request codes form a chain: 119 and 120 come back from the album and start a crop as 122 and
     * 123; 122 and 123 come back from the cropper with the image at cameraUri; 121 carries cover
     * indices to delete.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 选取相册图片
            119 -> if (resultCode == RESULT_OK) {
                val selectedUris = Matisse.obtainResult(data)
                if (selectedUris.isNotEmpty()) {
                    // Only the first URI is used, which matches the single selection allowed in
                    // openAlbum.
                    startCrop(selectedUris[0], 122)
                }
            }

            120 -> if (resultCode == RESULT_OK) {
                val selectedUris = Matisse.obtainResult(data)
                if (selectedUris.isNotEmpty()) {
                    startCrop(selectedUris[0], 123)
                }
            }

            // A missing key_delete_index extra becomes an empty list, so the block then only
            // refreshes the adapter.
            121 -> if (resultCode == RESULT_OK && data != null) {
                val deleteItemIndexArray =
                    data.getIntegerArrayListExtra("key_delete_index")
                        ?: arrayListOf()

                // Sorting ascending and removing from the end keeps lower indices valid: for
                // covers [a,b,c] and indices [2,0], removing 2 then 0 leaves [b], while removing 0
                // first would make index 2 out of range.
                deleteItemIndexArray.sort()
                // 从最后一项开始删除，避免错位删除
                for (i in deleteItemIndexArray.indices.reversed()) {
                    coverUriList.removeAt(deleteItemIndexArray[i])
                }
                coverAdapter.notifyDataSetChanged()
            }

            122 -> if (resultCode == RESULT_OK) {
                cameraUri?.let { uri ->
                    CoroutineScope(Dispatchers.Main).launch {
                        insertUploadedImage(this@CreateEditManuscriptActivity, uri)
                    }
                }
                cameraUri = null
            }

            123 -> if (resultCode == RESULT_OK) {
                cameraUri?.let { uri ->
                    CoroutineScope(Dispatchers.Main).launch {
                        addUploadedImage(this@CreateEditManuscriptActivity, uri)
                    }
                }
                cameraUri = null
            }

            else -> {}
        }
    }

    override fun onBackPressed() {
        // A height of 0 means the form is collapsed, and back then acts like save(), which expands
        // it again instead of leaving.
        val llForm = findViewById<LinearLayout>(R.id.ll_form_data)
        if (llForm.height == 0) {
            save()
        } else {
            // evaluateJavascript hands back the script result encoded as a JSON string, so it is
            // unwrapped before comparing it with content.
            findViewById<WebView>(R.id.web_view).evaluateJavascript("javascript:getContent()") { html ->
                val unwrappedHtml = unwrapContent(html)
                if (unwrappedHtml != content) {
                    hasUnsavedChanges = true
                }
                // 正文为空时编辑器返回 ""
                if (html.trim() == "\"\""
                    && manuscriptTitle.isBlank() && categoryId == -1
                    && coverUriList.isEmpty()
                ) {
                    if (!loadFailed) {
                        deleteManuscript(this)
                    } else {
                        callSuperOnBackPressed(this)
                    }
                } else {
                    // Otherwise leaving with changes asks for confirmation through showDialog and
                    // DiscardEditsListener; without changes the default back behavior runs at
                    // once.
                    if (hasUnsavedChanges) {
                        showDialog(
                            message = "是否放弃本次稿件编辑",
                            onPositiveClick = DiscardEditsListener(this)
                        )
                    } else {
                        callSuperOnBackPressed(this)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        val webView = findViewById<WebView>(R.id.web_view)
        // Blanking the page and clearing history before destroy releases the editor content;
        // super.onDestroy runs last, after the WebView is torn down.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        webView.clearHistory()
        webView.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        val webView = findViewById<WebView>(R.id.web_view)
        webView.onResume()
        // resumeTimers and pauseTimers act on the JavaScript timers of every WebView in the
        // process, not just this one.
        webView.resumeTimers()
    }

    override fun onPause() {
        val webView = findViewById<WebView>(R.id.web_view)
        // Timers are paused before WebView.onPause and resumed after WebView.onResume, mirroring
        // each other around the lifecycle.
        webView.pauseTimers()
        webView.onPause()
        super.onPause()
    }

    /**
     * Lets the editor page show an error toast with its own message.
     */
    @android.webkit.JavascriptInterface
    fun showToast(msg: String) {
        showErrorToast(msg)
    }

    /**
     * Reachable from the page through the bridge and from onBackPressed; bridge calls do not
     * arrive on the main thread, so the view work is moved onto a Main coroutine. When the form is
     * collapsed it grows from 0 to formHeight over 300 ms and the editor toolbar is hidden; either
     * way it ends with an autosave submit.
     */
    @android.webkit.JavascriptInterface
    fun save() {
        CoroutineScope(Dispatchers.Main).launch {
            if (heightAnimator == null || heightAnimator?.isRunning != true) {
                val llForm: View = findViewById(R.id.ll_form_data)
                if (llForm.height == 0) {
                    heightAnimator = ValueAnimator.ofInt(0, formHeight)
                    heightAnimator?.addUpdateListener(NarrowContentPartUpdateListener(this@CreateEditManuscriptActivity))
                    heightAnimator?.addListener(NarrowContentPartEndListener(this@CreateEditManuscriptActivity))
                    heightAnimator?.duration = 300L
                    heightAnimator?.start()
                    val webView = findViewById<WebView>(R.id.web_view)
                    webView.evaluateJavascript("javascript:showToolbar(false)", null)
                }
            }
            // Runs even while the expand animation plays, as a draft save that shows no validation
            // toasts.
            submitContent(true, false, false)
        }
    }

    @android.webkit.JavascriptInterface
    fun upDataImg() {
        PermissionUtils.permission("STORAGE")
            .callback(PermissionUtils.SingleCallback { isAllGranted, _, _, _ ->
                if (isAllGranted) {
                    openAlbum(this, 119)
                } else {
                    showErrorToast("拒绝权限将无法使用该功能")
                }
            })
            .request()
    }

    /**
     * The three items are submit for review, preview and delete, in that order;
     * PopupMenuItemListener receives the clicks and the menu is modal and aligned to the end of
     * the anchor.
     */
    fun showPopupWindowMenu(activity: CreateEditManuscriptActivity, anchorView: View) {
        if (popupMenu == null) {
            popupMenu = ListPopupWindow(activity)
            val itemStrings =
                mutableListOf("提交审核", "预览", "删除")
            val popupListAdapter = PopupListAdapter(activity, itemStrings)
            popupMenu?.setAdapter(popupListAdapter)
            popupMenu?.setContentWidth(activity.resources.getDimensionPixelSize(R.dimen.dp_108))
            popupMenu?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popupMenu?.anchorView = anchorView
            popupMenu?.isModal = true
            popupMenu?.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    activity, R.drawable.bg_popup_menu_up
                )
            )
            popupMenu?.setDropDownGravity(GravityCompat.END)
            popupMenu?.setOnItemClickListener(PopupMenuItemListener(activity))
        }
        popupMenu?.show()
    }

    /**
     * A cancel hides the bar at once; a finish shows the finished text for one second first. In
     * both cases the bar ends hidden after the delay.
     */
    fun showSaved(activity: CreateEditManuscriptActivity, isCancel: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            val tvLoadInfo = activity.findViewById<TextView>(R.id.tv_load_info)
            val llLoading = activity.findViewById<LinearLayout>(R.id.ll_loading)
            if (isCancel) {
                tvLoadInfo.text = getString(R.string.article_load_cancel)
                llLoading.visibility = View.GONE
            } else {
                tvLoadInfo.text = getString(R.string.article_load_finish)
            }
            delay(1000)
            llLoading.visibility = View.GONE
        }
    }

    /**
     * Skips the request entirely when nothing changed since the last save.
     */
    fun autoSave(activity: CreateEditManuscriptActivity) {
        if (activity.hasUnsavedChanges) {
            activity.submitContent(true, false, false)
        }
    }

    fun onManuscriptIdChanged() {
        // Once saved, the right button opens the same menu as for a loaded manuscript.
        findViewById<CustomActionBar>(R.id.action_bar).setOnRightButtonClickListener(OpenMenuClickListener(this))
    }

    /**
     * Shows the loader, copies the URI to a file, uploads it as multipart and then deletes the
     * file and dismisses the loader; the !! throws if the URI cannot be turned into a file.
     */
    suspend fun uploadImage(cameraUri: Uri): CommonResponse<ImageUploadResponse> {
        MireZoLoader.show(this@CreateEditManuscriptActivity)
        val file = uriToFile(cameraUri)
        val multipartBody = RequestBodyUtil.buildUploadBody(file!!)
        val commonResponse = ApiClient.commonApi.uploadImage(multipartBody).awaitCommonResponse<ImageUploadResponse>()
        FileUtils.delete(file)
        MireZoLoader.dismissAll()
        return commonResponse
    }

    /**
     * Shows the loader and fetches the manuscript; on success the form and editor are revealed and
     * every field is refilled from the response, on failure they are hidden behind a retry view.
     */
    fun loadManuscript() {
        MireZoLoader.show(this@CreateEditManuscriptActivity)
        ApiClient.manuscriptApi.getArticleInfo(manuscriptId).enqueue(
            object : CommonCallback<ManuscriptInfo>() {
                override fun onSuccess(manuscriptInfo: ManuscriptInfo) {
                    loadFailed = false
                    MireZoLoader.dismissAll()
                    with(this@CreateEditManuscriptActivity) {
                        val llEmpty = findViewById<EmptyView>(R.id.empty_view)
                        llEmpty.visibility = View.GONE
                        val llForm = findViewById<LinearLayout>(R.id.ll_form_data)
                        llForm.visibility = View.VISIBLE
                        val webView = findViewById<WebView>(R.id.web_view)
                        webView.visibility = View.VISIBLE
                        val actionBar = findViewById<CustomActionBar>(R.id.action_bar)
                        actionBar.setOnRightButtonClickListener(
                            OpenMenuClickListener(
                                this@CreateEditManuscriptActivity
                            )
                        )
                        manuscriptTitle = manuscriptInfo.title
                        val etTitle =
                            findViewById<EditText>(R.id.et_manuscript_title)
                        etTitle.setText(manuscriptInfo.title)
                        author = manuscriptInfo.author
                        categoryId = manuscriptInfo.categoryId
                        val mlrg = findViewById<MultiLineRadioGroup>(R.id.rg_category)
                        // Category buttons are found by a tag equal to the category id; if no such
                        // button exists yet the safe call leaves nothing checked.
                        val categoryButton = mlrg.findViewWithTag<RadioButton>(categoryId)
                        categoryButton?.isChecked = true
                        // Covers are replaced rather than appended, so a retry does not duplicate
                        // them.
                        coverUriList.clear()
                        for (cover in manuscriptInfo.coverImg) {
                            coverUriList.add(cover.toUri())
                        }
                        coverAdapter.notifyDataSetChanged()

                        content = manuscriptInfo.content
                        if (webViewReady) {
                            // JSONObject.quote turns the HTML into a valid JavaScript string
                            // literal, escaping quotes and line breaks, before it is passed to
                            // setContent.
                            webView.evaluateJavascript(
                                "javascript:setContent(${JSONObject.quote(content)})",
                                null
                            )
                        }
                        previewUrl = manuscriptInfo.previewUrl
                    }
                }

                override fun onError(errorInfo: Exception) {
                    MireZoLoader.dismissAll()
                    errorInfo.message?.run { showErrorToast(this) }
                    with(this@CreateEditManuscriptActivity) {
                        val llEmpty = findViewById<EmptyView>(R.id.empty_view)
                        llEmpty.visibility = View.VISIBLE
                        // Tapping the empty view retries through EmptyViewRetryListener;
                        // loadFailed stays true until a later success clears it.
                        llEmpty.setOnClickListener(EmptyViewRetryListener(this@CreateEditManuscriptActivity))
                        val llForm = findViewById<LinearLayout>(R.id.ll_form_data)
                        llForm.visibility = View.GONE
                        val webView = findViewById<WebView>(R.id.web_view)
                        webView.visibility = View.GONE
                    }
                    loadFailed = true
                }
            })
    }

    /**
     * Checks, in order, title, cover count and category, then a non-empty body; toasts appear only
     * when isSubmit, so autosaves fail silently. Passing drafts are saved with create or update,
     * while non-autosave calls fetch the first 30 audit processes for AuditProcessCallback.
     */
    fun submitContent(isAutoSave: Boolean, isSubmit: Boolean, isReturn: Boolean) {
        findViewById<WebView>(R.id.web_view)
            .evaluateJavascript("javascript:getContent()") { fullHtml ->
                var isAllowSubmit = false
                with(this@CreateEditManuscriptActivity) {
                    val etTitle = findViewById<EditText>(R.id.et_manuscript_title)
                    // Validity is judged from the EditText text, while the request sends the
                    // manuscriptTitle field.
                    val isValidate = etTitle.editableText.toString().isBlank().not()
                    if (isValidate) {
                        if (coverUriList.isEmpty()) {
                            if (isSubmit) {
                                showErrorToast("请配置封面图信息后重新提交")
                            }
                            isAllowSubmit = false
                        } else if (coverUriList.size == 2 || coverUriList.size > 3) {
                            if (isSubmit) {
                                showErrorToast("请配置一张或三张封面图后重新提交")
                            }
                            isAllowSubmit = false
                        } else {
                            val mlrg = findViewById<MultiLineRadioGroup>(R.id.rg_category)
                            if (mlrg.checkedRadioButtonId != RadioGroup.NO_ID) {
                                isAllowSubmit = true
                            } else {
                                if (isSubmit) {
                                    showErrorToast("请选择分类后重新提交")
                                }
                                isAllowSubmit = false
                            }
                        }
                    } else {
                        if (isSubmit) {
                            showErrorToast("请输入标题信息后重新提交")
                        }
                        isAllowSubmit = false
                    }
                }
                if (isAllowSubmit) {
                    val fullHtmlTrim = fullHtml.trim()
                    // 正文为空时编辑器返回 ""
                    if (fullHtmlTrim == "\"\"") {
                        if (isSubmit) {
                            showErrorToast("请输入稿件正文后重新提交")
                        }
                    } else {
                        // content is updated before any request, so the next onBackPressed
                        // comparison is against the saved text.
                        content = unwrapContent(fullHtml)
                        if (isSubmit) {
                            MireZoLoader.show(this@CreateEditManuscriptActivity)
                        }
                        // 隐藏键盘
                        if (KeyboardUtils.isSoftInputVisible(this)) {
                            KeyboardUtils.hideSoftInput(this)
                        }
                        if (isAutoSave) {
                            val llLoading = findViewById<LinearLayout>(R.id.ll_loading)
                            findViewById<TextView>(R.id.tv_load_info).text = "自动保存中"
                            llLoading.isVisible = true
                            // The HTML is URL-encoded before it goes into the request; publish
                            // does the same.
                            val encodeContent = EncodeUtils.urlEncode(content)
                            // With no id yet the draft is created, otherwise the existing id is
                            // updated; OnlySaveCallback receives isReturn.
                            if (manuscriptId == -1) {
                                ApiClient.manuscriptApi
                                    .createArticle(manuscriptTitle, encodeContent, selectedUrisString(), categoryId, 2)
                                    .enqueue(OnlySaveCallback(this, isReturn))
                            } else {
                                ApiClient.manuscriptApi.updateArticle(
                                    manuscriptId, manuscriptTitle, encodeContent, selectedUrisString(), categoryId, 2
                                ).enqueue(OnlySaveCallback(this, isReturn))
                            }
                        } else {
                            ApiClient.manuscriptApi.getAuditList(1, 30).enqueue(AuditProcessCallback(this))
                        }
                    }
                }
            }
    }

    /**
     * An unsaved manuscript has nothing on the server, so the screen just closes; otherwise the
     * draft is deleted and DeleteManuscriptCallback handles the result.
     */
    fun deleteManuscript(activity: CreateEditManuscriptActivity) {
        if (activity.manuscriptId == -1) {
            activity.finish()
        } else {
            ApiClient.manuscriptApi
                .deleteDraftsArticle(activity.manuscriptId)
                .enqueue(DeleteManuscriptCallback(activity))

        }
    }

    /**
     * Sends the current content, title, covers and category with the chosen audit id, through the
     * create endpoint when there is no id and the update endpoint otherwise; success shows a toast
     * and closes the screen, failure only dismisses the loader and reports the error.
     */
    fun publish(auditId: Int) {
        val encodeContent = EncodeUtils.urlEncode(content)
        if (manuscriptId == -1) {
            ApiClient.manuscriptApi.createArticleWithAudit(
                manuscriptTitle, encodeContent, selectedUrisString(),
                categoryId, auditId, 4
            ).enqueue(object : CommonCallback<String>() {
                override fun onError(errorInfo: Exception) {
                    MireZoLoader.dismissAll()
                    // Audit id 0 means publish directly. Any other value is reported as submitting
                    // for review.
                    if (auditId == 0) {
                        showErrorToast("稿件发布失败 ${errorInfo.message}")
                    } else {
                        showErrorToast("提交审核失败 ${errorInfo.message}")
                    }
                }

                override fun onSuccess(result: String) {
                    MireZoLoader.dismissAll()
                    hasUnsavedChanges = false
                    if (auditId == 0) {
                        showSuccessToast("稿件发布成功")
                    } else {
                        showSuccessToast("提交审核成功")
                    }
                    finish()
                }
            })
        } else {
            ApiClient.manuscriptApi.updateArticleWithAudit(
                manuscriptId, manuscriptTitle, encodeContent, selectedUrisString(),
                categoryId, auditId, 4
            ).enqueue(object : CommonCallback<String>() {
                override fun onError(errorInfo: Exception) {
                    MireZoLoader.dismissAll()
                    if (auditId == 0) {
                        showErrorToast("稿件发布失败, ${errorInfo.message}")
                    } else {
                        showErrorToast("提交审核失败, ${errorInfo.message}")
                    }
                }

                override fun onSuccess(result: String) {
                    MireZoLoader.dismissAll()
                    if (auditId == 0) {
                        showSuccessToast("稿件发布成功")
                    } else {
                        showSuccessToast("提交审核成功")
                    }
                    finish()
                }
            })
        }
    }

    /**
     * Joins the covers with commas, e.g. [a, b, c] becomes "a,b,c". The early return matters
     * because with no covers lastIndexOf would give -1 and deleteCharAt would throw.
     */
    private fun selectedUrisString(): String {
        if (coverUriList.isEmpty()) {
            return ""
        }
        val multiUrlBuilder = StringBuilder()
        for (uri in coverUriList) {
            multiUrlBuilder.append(uri).append(",")
        }
        multiUrlBuilder.deleteCharAt(multiUrlBuilder.lastIndexOf(","))
        return multiUrlBuilder.toString()
    }

    private fun unwrapContent(content: String): String {
        return content.substring(1, content.lastIndex)
            .replace("\\u003C", "<", true).replace("\\\"", "\"", true)
    }

    /**
     * Gives handler classes the default back behavior without re-entering the overridden
     * onBackPressed.
     */
    open fun callSuperOnBackPressed(activity: CreateEditManuscriptActivity) {
        activity.superOnBackPressed()
    }

    /**
     * Opens a portrait picker limited to one JPEG or PNG image that passes MediaSizeFilter; the
     * choice comes back to onActivityResult under requestCode.
     */
    fun openAlbum(activity: CreateEditManuscriptActivity, requestCode: Int) {
        val selectedUris: ArrayList<Uri> = arrayListOf()
        Matisse.from(activity).choose(EnumSet.of(MimeType.JPEG, MimeType.PNG))
            .theme(R.style.Matisse_Mirezo)
            .maxSelectable(1)
            .spanCount(4)
            .addFilter(MediaSizeFilter())
            .showSingleMediaType(true)
            .showPreview(true)
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .thumbnailScale(0.6F)
            .imageEngine(GlideEngine())
            .autoHideToolbarOnSingleTap(true)
            .setOnSelectedListener { uriList, _ ->
                selectedUris.addAll(uriList)
            }.forResult(requestCode)
    }

    /**
     * Each crop gets a new MediaStore URI named with the current time, stored in cameraUri for the
     * matching result branch. Cover crops (123) pass the fixed 16, 9, 640 and 360 values, while
     * all other codes pass nulls.
     */
    private fun startCrop(contentUri: Uri, requestCode: Int) {
        cameraUri =
            createMediaStoreImageUri("image" + System.currentTimeMillis() + ".jpg", "image/jpeg")
        when (requestCode) {
            123 -> {
                startCropActivity(
                    this,
                    contentUri,
                    16,
                    9,
                    640,
                    360,
                    cameraUri,
                    requestCode
                )
            }

            else -> {
                startCropActivity(this, contentUri, null, null, null, null, cameraUri, requestCode)
            }
        }

    }

    /**
     * Called through callSuperOnBackPressed, since super.onBackPressed cannot be reached from
     * outside this class.
     */
    private fun superOnBackPressed() {
        super.onBackPressed()
    }
}
