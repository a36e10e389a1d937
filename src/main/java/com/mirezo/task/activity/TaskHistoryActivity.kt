/*
 * Shows a paged task history in a pull-to-refresh list, fetching ten items per request and opening
 * a detail screen for a tapped item. One page counter drives every request: onResume and onRefresh
 * reset it to 1 and replace the list, while the adapter's load-more listener increments it and
 * appends. loadHistory compares the counter captured at send time with the current one on reply,
 * so only the newest request touches the adapter. On failure the counter steps back so a retry
 * asks for the same page.
 */
package com.mirezo.task.activity

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.widget.CustomLoadMoreView
import com.mirezo.library.widget.EmptyView
import com.mirezo.task.R
import com.mirezo.task.adapter.TaskHistoryAdapter
import com.mirezo.task.net.response.TaskHistoryList
import com.mirezo.task.net.taskApi

public class TaskHistoryActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    private val emptyView by lazy { EmptyView(this) }
    private val adapter by lazy { TaskHistoryAdapter() }
    /**
     * 1-based number of the page last requested; each request asks the server for this page with a
     * size of 10.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_history)

        findViewById<SwipeRefreshLayout>(R.id.rl_refresh).setOnRefreshListener(this)
        adapter.setEmptyView(emptyView)
        adapter.loadMoreModule.isAutoLoadMore = true
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
        adapter.animationEnable = true
        adapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        // Runs when the user scrolls near the end while load more is enabled; the page is raised
        // before the request so loadHistory sends the next page.
        adapter.loadMoreModule.setOnLoadMoreListener {
            page++
            loadHistory()
        }
        adapter.itemClickListener = {
            ActivityUtils.startActivity(this, Intent(this, TaskInfoActivity::class.java).apply {
                // The clicked item's int id reaches the detail screen under key_source_id.
                putExtras(Bundle().apply { putInt("key_source_id", it) })
            })
        }

        findViewById<RecyclerView>(R.id.rv_task_history).adapter = adapter
        // onResume, which always follows, loads page 1.
    }

    override fun onRefresh() {
        adapter.loadMoreModule.isEnableLoadMore = false
        page = 1
        loadHistory()
    }

    override fun onResume() {
        super.onResume()
        // Load more stays off until a reply for a full first page turns it back on, so no append
        // can start while the list is being replaced.
        adapter.loadMoreModule.isEnableLoadMore = false
        page = 1
        loadHistory()
    }

    private fun loadHistory() {
        // A reply for a page that a reload from page 1 has since replaced is dropped.
        val requested = page
        ApiClient.instance.taskApi.getHistoryList(page, 10)
            .enqueue(object : CommonCallback<TaskHistoryList>() {
                override fun onSuccess(result: TaskHistoryList) {
                    if (requested != page) return
                    findViewById<SwipeRefreshLayout>(R.id.rl_refresh).isRefreshing = false
                    if (page > 1) {
                        adapter.addData(result.list)
                    } else {
                        adapter.setList(result.list)
                    }
                    emptyView.setEmptyInfo("当前任务历史为空")
                    // A short page marks the end: a reply of 7 items ends paging, 10 items keeps
                    // it on, and if the last page holds exactly 10 the next request returns 0 and
                    // ends it then.
                    if (result.list.size < 10) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                        adapter.loadMoreModule.isEnableLoadMore = true
                    }
                }

                override fun onError(ex: Exception) {
                    if (requested != page) return
                    findViewById<SwipeRefreshLayout>(R.id.rl_refresh).isRefreshing = false
                    ex.message?.let { showErrorToast(it) }
                    adapter.loadMoreModule.loadMoreFail()
                    // roll back the page that failed to load
                    if (page > 1) {
                        // If page 3 fails the counter drops to 2, so the next load-more raises it
                        // to 3 again and retries it.
                        page--
                    }
                    emptyView.setEmptyInfo("加载失败,请重试")
                }
            })
    }
}
