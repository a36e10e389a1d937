/*
 * Keeps a fixed list of four message types and rebuilds the adapter's whole list from a map of
 * type to count. At creation the map is empty, so every row shows zero; after each fetch the
 * server's map is used. Each row carries its type key so that a click can pass it on.
 */
package com.mirezo.activity

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.R
import com.mirezo.adapter.MessageCenterAdapter
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.widget.CustomActionBar
import com.mirezo.net.response.MessageCenterItem

/**
 * 消息中心: the message types with their unread counts (Message/getNotReadMessageCount); a type
 * opens MessageListActivity with "key_type". The counts are fetched again on every resume.
 */
class MessageCenterActivity : BaseActivity() {

    private val adapter = MessageCenterAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center)
        findViewById<CustomActionBar>(R.id.action_bar).title = getString(R.string.message_center)
        findViewById<RecyclerView>(R.id.rv_message_center).adapter = adapter
        adapter.onTypeClick = { type ->
            ActivityUtils.startActivity(bundleOf("key_type" to type), this, MessageListActivity::class.java)
        }
        // All four rows show at once as having no unread messages, until the first fetch returns.
        showCounts(emptyMap())
    }

    override fun onResume() {
        super.onResume()
        ApiClient.messageApi.getNotReadMessageCount().enqueue(object : CommonCallback<Map<String, Int>>() {
            override fun onSuccess(data: Map<String, Int>) {
                showCounts(data)
            }

            override fun onError(e: Exception) {
                // On failure the rows keep their last counts.
                e.message?.let { showErrorToast(it) }
            }
        })
    }

    private fun showCounts(counts: Map<String, Int>) {
        // Row order follows types, not the map: keys that types lacks are ignored, and a missing
        // key counts as 0. For {"job": 3} the job row shows 3条未读消息 with its flag true, and the
        // other rows show 暂无未读消息.
        adapter.setList(types.map { (type, title, color) ->
            val count = counts[type] ?: 0
            MessageCenterItem(
                getColor(color), R.drawable.ic_message_type, title,
                if (count > 0) "${count}条未读消息" else "暂无未读消息", count > 0, type
            )
        })
    }

    companion object {
        private val types = listOf(
            Triple("notice", "通知消息", R.color.message_notice),
            Triple("job", "任务消息", R.color.message_job),
            Triple("news", "稿件消息", R.color.message_news),
            Triple("sys", "官方公告", R.color.message_sys),
        )
    }
}
