/*
 * Shows a manuscript preview: a title, an author and a WebView with the preview page, filled from
 * intent extras or from an article info request keyed by a source id. onCreate reads the extras,
 * wires pull-to-refresh and may mark a message read, then announces that with a local broadcast.
 * loadUrl builds the WebView on its first call, adds it to ll_container and stores currentUrl,
 * which refresh uses later. LoadDataByIdCallback fills the header and hands the fetched URL to
 * loadUrl, and the lifecycle overrides pause, resume and tear down the WebView only if one was
 * created.
 */
package com.mirezo.manuscript.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.manuscript.R
import com.mirezo.manuscript.net.manuscriptApi
import com.mirezo.manuscript.net.response.ManuscriptInfo
import kotlinx.android.synthetic.main.activity_preview_manuscript.*

@SuppressLint("SetJavaScriptEnabled")
class PreviewManuscriptActivity : BaseActivity() {

    companion object {
        /**
         * Fallback id when key_source_id holds no int; it is sent unchanged to getArticleInfo.
         */
        const val DEFAULT_VALUE = 0
    }

    // Stays null until loadUrl first runs, so every lifecycle call uses a safe call.
    private var webView: WebView? = null
    // Empty means loadUrl has never run, which makes refresh refetch by source id instead of
    // reloading.
    private var currentUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_manuscript)
        val extras = intent.extras
        // Without extras there is nothing to show, so the screen closes before refresh is wired.
        if (extras == null) {
            showErrorAndFinish("网络好像不太对,请回到上一列表刷新后重试")
            return
        }

        rl_refresh.setOnRefreshListener {
            // Refresh reloads the last URL if there is one, retries the article info request if a
            // source id exists, and otherwise only stops the spinner.
            if (currentUrl.isNotEmpty()) {
                loadUrl(currentUrl)
                webView?.requestLayout()
            } else {
                val bundle = intent.extras ?: Bundle()
                if (bundle.containsKey("key_source_id")) {
                    val sourceId = bundle.getInt("key_source_id", DEFAULT_VALUE)
                    ApiClient.manuscriptApi.getArticleInfo(sourceId).enqueue(LoadDataByIdCallback(this))
                } else {
                    // No request will end this refresh, so the spinner is cleared after 500 ms.
                    rl_refresh.postDelayed({ rl_refresh.isRefreshing = false }, 500)
                }
            }
        }

        if (extras.containsKey("key_is_passed")) {
            val isPassed = extras.getBoolean("key_is_passed", false)
            // The action bar title is picked by key_is_passed; without the key the layout's
            // default title stays.
            action_bar.title = if (isPassed) "已通过" else "已驳回"
        }

        if (extras.containsKey("key_title")) {
            val title = extras.getString("key_title", "")
            tv_manuscript_title.text = title
        }

        if (extras.containsKey("key_author")) {
            val author = extras.getString("key_author", "")
            tv_manuscript_author.text = author
        }

        if (extras.containsKey("key_url")) {
            val url = extras.getString("key_url", "")
            loadUrl(url)
        }

        if (extras.containsKey("key_id")) {
            val id = extras.getInt("key_id")
            // Success notifies local receivers with the same id and type "news"; failure is only
            // logged and the preview carries on.
            ApiClient.messageApi.markRead(id).enqueue(object : CommonCallback<String>() {
                override fun onSuccess(t: String) {
                    val intent = Intent("com.mirezo.notification.MESSAGE_READ").apply {
                        putExtra("key_id", id)
                        putExtra("key_type", "news")
                    }
                    LocalBroadcastManager.getInstance(this@PreviewManuscriptActivity).sendBroadcast(intent)
                }

                override fun onError(e: Exception) {
                    LogUtils.eTag(this@PreviewManuscriptActivity.tag, Log.getStackTraceString(e))
                }
            })
        }

        // If key_url is also present, the fetched previewUrl later replaces it in the same WebView
        // through loadUrl.
        if (extras.containsKey("key_source_id")) {
            val id = extras.getInt("key_source_id", DEFAULT_VALUE)
            ApiClient.manuscriptApi.getArticleInfo(id).enqueue(LoadDataByIdCallback(this))
        }
    }

    override fun onDestroy() {
        // The page is blanked, the WebView detached from ll_container, and only then destroyed.
        webView?.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        ll_container.removeView(webView)
        webView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        webView?.apply {
            onPause()
            // pauseTimers is process-wide for WebView, so onResume must call resumeTimers to undo
            // it.
            pauseTimers()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.apply {
            onResume()
            resumeTimers()
        }
    }

    private fun loadUrl(url: String) {
        // Only the first call builds, configures and adds the WebView; later calls just change
        // currentUrl and load.
        val isFirst = webView == null
        if (isFirst) {
            webView = WebView(this)
            webView!!.let {
                it.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = resources.getDimensionPixelOffset(R.dimen.dp_16)
                    marginEnd = resources.getDimensionPixelOffset(R.dimen.dp_16)
                }
                it.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                val settings = it.settings
                settings.javaScriptEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.setSupportZoom(false)
                settings.blockNetworkImage = false
                settings.loadsImagesAutomatically = true
                settings.setAppCacheEnabled(true)
                externalCacheDir?.path?.let { path -> settings.setAppCachePath(path) }
                // 1024 * 1024 * 50 = 52,428,800 bytes, a 50 MiB cache limit.
                settings.setAppCacheMaxSize(1024 * 1024 * 50L)
                settings.defaultTextEncodingName = "utf-8"
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                // An HTTPS page may not load HTTP subresources.
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.cacheMode = WebSettings.LOAD_DEFAULT

                it.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // Ends a pull-to-refresh spinner; loadUrl itself never starts one.
                        rl_refresh.isRefreshing = false
                    }

                    // Links are opened outside the preview instead of inside the WebView
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val url = request.url.toString()
                        if (url.isNotBlank()) {
                            ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                        // Returning true even for a blank URL means the WebView never navigates
                        // away from the preview page.
                        return true
                    }
                }
            }
            ll_container.addView(webView)
        }
        currentUrl = url
        webView?.loadUrl(url)
    }

    // Holds the activity directly and updates its views when the request finishes.
    private class LoadDataByIdCallback(private val activity: PreviewManuscriptActivity) :
        CommonCallback<ManuscriptInfo>() {
        override fun onError(e: Exception) {
            activity.rl_refresh.isRefreshing = false
            val message = e.message
            // An exception with a null message only stops the spinner, with no toast.
            if (message != null) {
                activity.showErrorToast(message)
            }
        }

        override fun onSuccess(manuscriptInfo: ManuscriptInfo) {
            activity.tv_manuscript_title.text = manuscriptInfo.title
            activity.tv_manuscript_author.text = manuscriptInfo.author
            // loadUrl creates the WebView if needed, so the visibility call below always finds
            // one.
            activity.loadUrl(manuscriptInfo.previewUrl)
            activity.webView?.visibility = View.VISIBLE
        }

    }
}
