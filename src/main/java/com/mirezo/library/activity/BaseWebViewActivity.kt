/*
 * Hosts a full-screen WebView whose page comes from the subclass. onCreate builds the view inside
 * the rootLayout frame, applies fixed settings, and attaches the shared webViewClient, the
 * subclass's chrome client and an optional JavaScript bridge. It then loads getUrl() when that is
 * an http or https address; each abstract getter is called once, during onCreate. onPause and
 * onResume pause and resume both the view and the WebView timers, and onDestroy blanks, detaches
 * and destroys the view before the activity itself is torn down.
 */
package com.mirezo.library.activity

import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.mirezo.library.R

/**
 * 封装WebView
 */
abstract class BaseWebViewActivity : BaseActivity() {

    lateinit var webView: WebView
    lateinit var webSettings: WebSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so the flag already holds while the base activity's
        // onCreate runs.
        fullScreen = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_web_view)
        // Built in code with the activity as context and sized to fill the rootLayout frame it is
        // added to.
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val rootView: FrameLayout = findViewById(R.id.rootLayout)
        rootView.addView(webView)

        webSettings = webView.settings

        /*
         * 设置支持手势缩放的情况下，将webSettings.displayZoomControls设为true,可以显示放大缩小的按钮控件，默认为true
         */
        webSettings.apply {
            //支持js脚本
            javaScriptEnabled = true
            //支持JS新窗口打开
            javaScriptCanOpenWindowsAutomatically = true
            //支持文件读取
            allowFileAccess = true
            //图片自适应屏幕宽高
            useWideViewPort = true
            //缩小内容以适合屏幕
            loadWithOverviewMode = true
            //支持手势缩放
            setSupportZoom(true)
            //设置显示缩放按钮
            builtInZoomControls = true
            //隐藏缩放按钮
            displayZoomControls = false
            //设置缓存模式
            cacheMode = WebSettings.LOAD_NO_CACHE
            //支持网页自动加载图片
            loadsImagesAutomatically = true
            //设置默认解码
            defaultTextEncodingName = "utf-8"
            //开启DOM storage
            domStorageEnabled = true
            //开启Database storage
            databaseEnabled = true
            //不允许https页面加载http资源
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            //点击链接视频自动播放
            mediaPlaybackRequiresUserGesture = false
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // webViewClient is a property initializer, so it already exists here even though it is
        // declared lower in the class.
        webView.webViewClient = webViewClient
        // A null from the subclass falls back to a plain WebChromeClient with no overrides.
        webView.webChromeClient = getWebChromeClient() ?: object : WebChromeClient() {}

        val jsInterface = getJsInterface()
        // The bridge is registered only when both an object and a non-blank name are given; if
        // either is missing, it is skipped without notice.
        if (jsInterface != null) {
            val jsInterfaceName = getJsInterfaceName()
            if (!jsInterfaceName.isNullOrBlank()) {
                webView.addJavascriptInterface(jsInterface, jsInterfaceName)
            }
        }

        val url = getUrl()
        if (url.startsWith("http://") || url.startsWith("https://")) {
            webView.loadUrl(url)
        } else {
            showErrorToast("传入的url不正确")
        }

    }

    override fun onDestroy() {

        // Blanking the page and history stops the loaded content before the view is removed from
        // its parent and destroyed, and all of this precedes super.onDestroy.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        webView.clearHistory()
        val rootView: FrameLayout = findViewById(R.id.rootLayout)
        rootView.removeView(webView)
        webView.destroy()

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // pauseTimers is process-wide and pauses JavaScript timers for every WebView in the app,
        // not only this one; onResume undoes both calls in mirror order.
        webView.pauseTimers()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
    }

    abstract fun getUrl(): String

    /**
     * 设置chrome client
     */
    abstract fun getWebChromeClient(): WebChromeClient?

    abstract fun getJsInterface(): Any?

    abstract fun getJsInterfaceName(): String?

    /**
     * 常用webview client
     */
    val webViewClient = object : WebViewClient() {
        // Any certificate error cancels the load, so such pages never show.
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            handler?.cancel()
        }

        // http and https links load in this same WebView and are reported as handled; other
        // schemes get the default handling, and an empty url returns false.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            var result = false
            val url = request?.url.toString()
            if (url.isNotEmpty()) {
                when {
                    // If url was http ot https, load it by loadUrl method
                    url.startsWith("https://") || url.startsWith("http://") -> {
                        result = true
                        webView.loadUrl(url)
                    }
                    else -> {
                        result = super.shouldOverrideUrlLoading(view, request)
                    }
                }
            }
            return result
        }
    }

}
