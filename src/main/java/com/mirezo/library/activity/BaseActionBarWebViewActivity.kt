/*
 * Abstract activity base that hosts a WebView built in code and added to the layout's rootLayout,
 * with subclasses supplying the URL, an optional chrome client and an optional JavaScript bridge.
 * onCreate creates, configures and loads the view. onPause and onResume pause and resume it.
 * onDestroy blanks, detaches and destroys it. webView and webSettings are lateinit, so reading
 * them before onCreate throws.
 */
package com.mirezo.library.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.blankj.utilcode.util.BarUtils
import com.mirezo.library.R

abstract class BaseActionBarWebViewActivity : BaseActivity() {
    lateinit var webView: WebView
    lateinit var webSettings: WebSettings
    /**
     * Holds views already looked up by id, so onCreate and onDestroy find rootLayout without
     * searching the hierarchy again.
     */
    private val viewCache = HashMap<Int, View>()
    
    protected abstract fun getUrl(): String
    protected abstract fun getWebChromeClient(): WebChromeClient?
    protected abstract fun getJavascriptInterface(): Any?
    protected abstract fun getJavascriptInterfaceName(): String?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_web_view_2)
        BarUtils.setNavBarColor(window, getColor(R.color.white))

        // The WebView is created here rather than declared in the layout, so it needs its own
        // layout params before it is added to rootLayout.
        webView = WebView(this)
        webView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        val rootLayout = findViewCached(R.id.rootLayout) as LinearLayout
        rootLayout.addView(webView)

        webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true // 指定js可以打开新窗口
        webSettings.allowFileAccess = true // 开启文件访问
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportZoom(true) //支持缩放，默认为true。
        webSettings.builtInZoomControls = true //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.displayZoomControls = false //隐藏原生的缩放控件
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.loadsImagesAutomatically = true
        webSettings.defaultTextEncodingName = "utf-8" //编码
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.mediaPlaybackRequiresUserGesture = false //设置多媒体的默认设置，是否需要用户再手势来触发
        webView.webChromeClient = this.getWebChromeClient() ?: WebChromeClient()
        // The bridge is added only when the interface object is non-null and the name is
        // non-blank. If either is missing, no bridge is exposed to the page.
        if (getJavascriptInterface() != null) {
            if (getJavascriptInterfaceName()?.isNotBlank() == true) {
                webView.addJavascriptInterface(
                    getJavascriptInterface()!!, getJavascriptInterfaceName()!!
                )
            }
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val url = getUrl()
        if (url.startsWith("http://") or url.startsWith("https://")) {
            webView.loadUrl(url)
        } else {
            showErrorToast("传入的url不正确")
        }
    }

    override fun onDestroy() {
        // Loads an empty page and clears history before the view is removed from its parent and
        // destroyed.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        webView.clearHistory()
        val rootLayout = findViewCached(R.id.rootLayout) as LinearLayout
        rootLayout.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // pauseTimers acts on every WebView in the process, not only this one, so the matching
        // resumeTimers in onResume is required.
        webView.pauseTimers()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
    }

    private fun findViewCached(id: Int) : View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }
}
