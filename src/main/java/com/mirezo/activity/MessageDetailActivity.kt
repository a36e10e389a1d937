/*
 * Shows the detail of one message, identified by the id in the launching intent. onCreate checks
 * the id, inflates the layout, makes the empty view reload on click, picks an action bar title
 * from the type extra and starts the request. LoadDataCallback then fills the screen through
 * addTextView and findCachedView, which share a lazily built map from view id to view.
 */
package com.mirezo.activity

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mirezo.R
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.widget.CustomActionBar
import com.mirezo.library.widget.EmptyView
import java.util.HashMap

/**
 * 文件名：MessageDetailActivity
 *
 * 功能描述：消息详情实现类
 */
class MessageDetailActivity : BaseActivity() {
    /**
     * Stays 0 when the extras lack key_id, since Bundle.getInt returns 0 for a missing key.
     */
    private var messageId: Int = defaultId
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        messageId = intent.extras?.getInt("key_id") ?: defaultId
        val type = intent.extras?.getString("key_type") ?: ""

        // Checked before setContentView, so no layout is inflated for an id of 0 or less;
        // showErrorAndFinish comes from BaseActivity.
        if (messageId <= 0) {
            showErrorAndFinish("\u4f20\u9012\u53c2\u6570\u9519\u8bef")
            return
        }

        setContentView(R.layout.activity_message_detail)

        val emptyView = findCachedView(R.id.empty_view) as EmptyView
        emptyView.setOnClickListener {
            loadData()
        }

        // Only the four listed types yield a title; any other type, including the empty default,
        // yields null and the layout's own title is kept.
        when (type) {
            "notice" -> "\u901a\u77e5\u8be6\u60c5"
            "news" -> "\u7a3f\u4ef6\u8be6\u60c5"
            "sys" -> "\u516c\u544a\u8be6\u60c5"
            "job" -> "\u4efb\u52a1\u8be6\u60c5"
            else -> null
        }?.also {
            (findCachedView(R.id.action_bar) as CustomActionBar).title = it
        }

        loadData()
    }

    private fun loadData() {
        ApiClient.messageApi.getMessageInfo(messageId).enqueue(LoadDataCallback(this))
    }

    /**
     * Each call appends a full-width 14sp TextView with a 10dp top margin to the end of the
     * container, so the order of calls sets the order on screen.
     */
    fun addTextView(text: String) {
        val textView = TextView(this)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = resources.getDimensionPixelSize(R.dimen.dp_10)
        textView.layoutParams = params
        textView.setTextColor(getColor(R.color.black_text))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        textView.text = text
        ((findCachedView(R.id.ll_container)) as LinearLayout).addView(textView)
    }

    /**
     * Looks a view up once and keeps it in viewCache. A null result is stored too, but because the
     * cache check tests for null it is looked up again on the next call. Call this only after
     * setContentView, or findViewById returns null.
     */
    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cacheView = viewCache!![resId]
        if (cacheView == null) {
            cacheView = findViewById(resId)
            viewCache!![resId] = cacheView
        }
        return cacheView
    }

    companion object {
        const val defaultId = 0
    }
}
