/*
 * Shows a paged list of messages for one type passed as key_type, with pull-to-refresh, load-more,
 * a mark-all-read button and tap-through to a detail screen. loadMessageList is the single path
 * that fills the adapter, and the page field decides whether a response replaces or extends the
 * list. The swipe gesture and ClearNotReadCallback both restart from page one through onRefresh. A
 * local MESSAGE_READ broadcast updates the unread label and flips one row to read. The receiver is
 * registered at the end of onCreate and unregistered in onDestroy.
 */
package com.mirezo.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.mirezo.R
import com.mirezo.adapter.MessageListAdapter
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.widget.CustomActionBar
import com.mirezo.library.widget.CustomLoadMoreView
import com.mirezo.library.widget.EmptyView
import com.mirezo.manuscript.activity.PreviewManuscriptActivity
import com.mirezo.net.response.ListMessageWithType
import com.mirezo.net.response.MessageDetail
import com.mirezo.task.activity.TaskInfoActivity

class MessageListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var adapter: MessageListAdapter

    private lateinit var type: String

    /**
     * One-based index of the page last requested. Load-more raises it before the request, and the
     * error path lowers it again.
     */
    var page = 1

    /**
     * Latest successful list response. It stays null until the first load succeeds, and the
     * mark-all-read button checks it first.
     */
    var listResult: ListMessageWithType? = null

    private val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(this@MessageListActivity)
    }

    private val emptyView by lazy {
        EmptyView(this@MessageListActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_list)

        type = intent.getStringExtra("key_type") ?: ""
        // An empty or missing type shows an error and finishes before the adapter exists. None of
        // the setup below runs, so the receiver is never registered.
        if (type.isEmpty()) {
            showErrorAndFinish("MessageListActivity传递参数缺失")
            return
        }

        adapter = MessageListAdapter(type)
        adapter.setEmptyView(emptyView)
        emptyView.setEmptyInfo("当前还没有通知消息")
        adapter.loadMoreModule.apply {
            isAutoLoadMore = true
            isEnableLoadMoreIfNotFullPage = true
        }
        adapter.animationEnable = true
        adapter.loadMoreModule.loadMoreView = CustomLoadMoreView()

        // Raising page first means a failed page 3 is stepped back to 2 in onError. The next
        // load-more then asks for page 3 again.
        adapter.loadMoreModule.setOnLoadMoreListener {
            page++
            loadMessageList()
        }

        val recyclerView = findViewById<RecyclerView>(R.id.rv_message_list)
        recyclerView.adapter = adapter

        // Only notice, job and news have a destination. For sys or any other type the intent is
        // null and a tap does nothing.
        adapter.onItemClick = { messageId, sourceId ->
            val intent = when (type) {
                "notice" -> {
                    Intent(this@MessageListActivity, MessageDetailActivity::class.java)
                }
                "job" -> {
                    Intent(this@MessageListActivity, TaskInfoActivity::class.java)
                }
                "news" -> {
                    Intent(this@MessageListActivity, PreviewManuscriptActivity::class.java)
                }
                else -> {
                    null
                }
            }

            if (intent != null) {
                // The item's id, this list's type and the source id are passed as key_id, key_type
                // and key_source_id.
                val bundle = bundleOf("key_id" to messageId)
                bundle.putString("key_type", type)
                bundle.putInt("key_source_id", sourceId)
                intent.putExtras(bundle)
                ActivityUtils.startActivity(this@MessageListActivity, intent)
            }
        }
        findViewById<SwipeRefreshLayout>(R.id.rl_refresh).setOnRefreshListener(this@MessageListActivity)

        findViewById<TextView>(R.id.tv_all_read).setOnClickListener {
            val resultData = listResult
            if (resultData == null) {
                showErrorToast("请加载完消息列表后再试")
                return@setOnClickListener
            }

            // Clearing is only sent when at least one message is unread. Otherwise a toast
            // explains why nothing happens.
            if (resultData.notReadNum <= 0) {
                showErrorToast("已经没有未读消息了")
                return@setOnClickListener
            }
            // This loader is dismissed either by ClearNotReadCallback's error path or by the
            // page-one reload that onRefresh starts.
            MireZoLoader.show(this@MessageListActivity)
            ApiClient.messageApi.clearMessagesByType(type).enqueue(ClearNotReadCallback(this@MessageListActivity))
        }

        val customActionBar = findViewById<CustomActionBar>(R.id.action_bar)
        // An unrecognised type leaves the action bar title empty.
        val title = when (type) {
            "news" -> {
                "稿件消息"
            }
            "sys" -> {
                "官方公告"
            }
            "job" -> {
                "任务消息"
            }
            "notice" -> {
                "通知消息"
            }
            else -> {""}
        }
        customActionBar.title = title

        loadMessageList()

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.mirezo.notification.MESSAGE_READ")
        localBroadcastManager.registerReceiver(receiver, intentFilter)
    }

    override fun onDestroy() {
        localBroadcastManager.unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onRefresh() {
        // Load-more is switched off while page one reloads, so a scroll cannot enqueue a parallel
        // page request. Success turns it back on only when a full page arrives.
        adapter.loadMoreModule.isEnableLoadMore = false
        page = 1
        loadMessageList()
    }

    private fun loadMessageList() {
        ApiClient.messageApi.getMessageList(type, page, 10).enqueue(object : CommonCallback<ListMessageWithType>() {
            override fun onSuccess(result: ListMessageWithType) {
                MireZoLoader.dismissAll()
                listResult = result
                // For example, notReadNum 3 gives the clear_no_read text followed by "(3)". Zero
                // or less shows the bare text.
                findViewById<TextView>(R.id.tv_all_read).text = if (result.notReadNum > 0) {
                    getString(R.string.clear_no_read) + "(" + result.notReadNum + ")"
                } else {
                    getString(R.string.clear_no_read)
                }
                findViewById<SwipeRefreshLayout>(R.id.rl_refresh).isRefreshing = false
                // Page one, from the first load or a refresh, replaces the list; later pages
                // append to it.
                if (page > 1) {
                    adapter.addData(result.list)
                } else {
                    adapter.setList(result.list)
                }
                emptyView.setEmptyInfo(getString(R.string.current_is_empty))
                // Pages hold 10 items. A reply of 7 ends load-more, while a reply of 10 allows
                // another request. If the total is exactly 10, that extra request returns fewer
                // items and ends it.
                if (result.list.size < 10) {
                    adapter.loadMoreModule.loadMoreEnd()
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                    adapter.loadMoreModule.isEnableLoadMore = true
                }
            }

            override fun onError(e: Exception) {
                MireZoLoader.dismissAll()
                findViewById<SwipeRefreshLayout>(R.id.rl_refresh).isRefreshing = false
                e.message?.let {
                    showErrorToast(it)
                }
                // Only pages past the first are stepped back, since page one has nothing before
                // it.
                adapter.loadMoreModule.loadMoreFail()
                if (page > 1) {
                    page--
                }
                // Replaces the empty-list message, so an empty list after a failure prompts a
                // retry.
                emptyView.setEmptyInfo("加载失败,请重试")
            }
        })
    }

    // Refreshes the unread count and marks the matching list item as read when a message of this type was read
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing key_id defaults to 0 and is dropped by the check below, as is a broadcast
            // for another type.
            val messageId = intent.getIntExtra("key_id", 0)
            val readType = intent.getStringExtra("key_type")
            if (readType != type) {
                return
            }
            
            if (messageId <= 0) {
                return
            }

            // This re-requests the current page only to refresh the unread label. The fetched list
            // and listResult are left unchanged.
            ApiClient.messageApi.getMessageList(type, page, 10).enqueue(object : CommonCallback<ListMessageWithType>() {
                override fun onSuccess(result: ListMessageWithType) {
                    findViewById<TextView>(R.id.tv_all_read).text = if (result.notReadNum > 0) {
                        getString(R.string.clear_no_read) + "(" + result.notReadNum + ")"
                    } else {
                        getString(R.string.clear_no_read)
                    }
                }

                override fun onError(e: Exception) {
                    LogUtils.eTag(this@MessageListActivity.TAG, Log.getStackTraceString(e))
                }
            })

            val data = adapter.data
            var targetData: MessageDetail? = null
            // The scan runs over every item, so the last one with a matching id wins.
            data.forEach {
                if (it.id == messageId) {
                    targetData = it
                }
            }
            targetData?.let {
                // An item already marked read needs no adapter update.
                if (it.isRead == 1) {
                    return@let
                }
                val index = data.indexOf(it)
                it.isRead = 1
                // Replacing the item at its own index redraws only that row.
                adapter.setData(index, it)
            }
        }
    }
}
