/*
 * Shows a web page whose address and optional title come from the starting Intent: key_url
 * supplies getUrl(), with an empty string when it is absent, and key_title sets the action bar
 * title only when present. It supplies no JavaScript bridge and no chrome client.
 */
package com.mirezo.library.activity

import android.os.Bundle
import android.webkit.WebChromeClient

import com.mirezo.library.R
import com.mirezo.library.widget.CustomActionBar

/**
 * 网页加载显示界面
 */
class CommonWebActivity : BaseActionBarWebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra("key_title")) {
            findViewById<CustomActionBar>(R.id.action_bar).setTitle(intent.getStringExtra("key_title") ?: "")
        }
    }

    override fun getUrl(): String {
        return intent.getStringExtra("key_url") ?: ""
    }

    override fun getJavascriptInterfaceName(): String? {
        return null
    }

    override fun getJavascriptInterface(): Any? {
        return null
    }

    override fun getWebChromeClient(): WebChromeClient? {
        return null
    }

}
