/*
 * Renders a fetched message into MessageDetailActivity's views and handles a failed load. On
 * success it hides the empty view, shows the scroll view and sets the title. It then parses the
 * HTML content with Jsoup and turns the children of every <p> into TextViews or ImageViews
 * appended to the activity's container. Last, it sends a local broadcast marking the message read.
 * On error it shows the empty view, whose click listener in the activity reloads.
 */
package com.mirezo.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.mirezo.R
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.widget.EmptyView
import com.mirezo.net.response.MessageInfo
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * 文件名：LoadDataCallback
 *
 * 功能描述：加载消息详情的回调
 */
internal class LoadDataCallback(private val activity: MessageDetailActivity) :
    CommonCallback<MessageInfo>() {
    override fun onSuccess(t: MessageInfo) {
        (activity.findCachedView(R.id.empty_view) as EmptyView).visibility = View.GONE
        (activity.findCachedView(R.id.nv_scroll) as NestedScrollView).visibility = View.VISIBLE

        (activity.findCachedView(R.id.tv_title) as TextView).text = t.title

        // parseBodyFragment wraps the content in a body, so a fragment without html or body tags
        // still parses; only <p> elements are walked, so text outside them is not shown.
        val document = Jsoup.parseBodyFragment(t.content)
        val elements = document.getElementsByTag("p")
        (activity.findCachedView(R.id.ll_container) as LinearLayout).removeAllViews()
        // The container was cleared just above, so a retry started from the empty view does not
        // append a second copy of the content.
        elements.forEach {
            // Only direct children of each <p> are handled: a text node becomes a TextView, <br>
            // becomes a TextView holding one space, and <img> becomes an ImageView; any other
            // element, such as <b>, is skipped together with its text.
            for (node in it.childNodes()) {
                when (node) {
                    is TextNode -> activity.addTextView(node.text())
                    is Element -> when (node.tag()?.name) {
                        "br" -> activity.addTextView(" ")
                        "img" -> {
                            val src = node.attr("src")
                            val imageView = ImageView(activity)
                            val params = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            params.topMargin = activity.resources.getDimensionPixelSize(R.dimen.dp_10)
                            imageView.layoutParams = params
                            // With full width and WRAP_CONTENT height, adjustViewBounds lets the
                            // image's height follow its aspect ratio.
                            imageView.adjustViewBounds = true
                            (activity.findCachedView(R.id.ll_container) as LinearLayout).addView(imageView)
                            // Glide loads the src asynchronously and binds the request to the
                            // activity's lifecycle; an <img> with an empty src still adds an
                            // ImageView.
                            Glide.with(activity).asBitmap().load(src).into(imageView)
                        }
                    }
                }
            }
        }

        //更新通知为已读
        val localBroadcastManager = LocalBroadcastManager.getInstance(activity)
        // The extras use the same key names the activity reads from its own intent, with the type
        // fixed to notice.
        val intent = Intent("com.mirezo.notification.MESSAGE_READ")
        intent.putExtra("key_id", t.id)
        intent.putExtra("key_type", "notice")
        localBroadcastManager.sendBroadcast(intent)
    }

    override fun onError(e: Exception) {
        (activity.findCachedView(R.id.nv_scroll) as NestedScrollView).visibility = View.GONE
        (activity.findCachedView(R.id.empty_view) as EmptyView).visibility = View.VISIBLE
    }
}
