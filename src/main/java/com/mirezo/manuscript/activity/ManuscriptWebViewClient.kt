/*
 * Sets up the editor page once it loads and sends every link the page tries to open to an external
 * viewer. After loading it passes the user token and an environment label to the page, hides the
 * toolbar, loads any existing content, and only then sets webViewReady.
 */
package com.mirezo.manuscript.activity

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.ApiClient
import com.mirezo.manuscript.R
import org.json.JSONObject

internal class ManuscriptWebViewClient(private val activity: CreateEditManuscriptActivity) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Stage "test" maps to TEST and "pre" maps to PROD, and any other stage sends an empty
        // label.
        val env = when (ApiClient.stage) {
            "test" -> "TEST"
            "pre" -> "PROD"
            else -> ""
        }
        activity.findViewById<WebView>(R.id.web_view)
            .evaluateJavascript(
                "javascript:setUserToken('${ApiClient.tokenInterceptor.token}','$env')",
                null
            )
        activity.findViewById<WebView>(R.id.web_view).evaluateJavascript("javascript:showToolbar(false)", null)
        if (activity.content.isNotBlank()) {
            LogUtils.eTag(activity.tag, activity.content)
            activity.findViewById<WebView>(R.id.web_view)
                .evaluateJavascript("javascript:setContent(${JSONObject.quote(activity.content)})", null)
        }
        activity.webViewReady = true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (url.isNotBlank()) {
            ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        // Returning true stops the WebView from loading any URL itself; blank URLs are simply
        // dropped.
        return true
    }

}
