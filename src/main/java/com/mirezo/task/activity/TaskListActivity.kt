/*
 * Shows the current task list in a pull-to-refresh view, fetching ten tasks per request, opening a
 * detail screen for a tapped task and opening the history screen from the action bar's right
 * button. The page counter is the shared state: onResume and onRefresh set it to 1 and replace the
 * adapter's data, while the load-more listener increments it and appends. Each reply is checked
 * against the counter captured when its request was sent. A failed page is rolled back so the next
 * load-more asks for it again.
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
import com.mirezo.library.widget.CustomActionBar
import com.mirezo.library.widget.CustomLoadMoreView
import com.mirezo.library.widget.EmptyView
import com.mirezo.task.R
import com.mirezo.task.adapter.TaskListAdapter
import com.mirezo.task.net.response.TaskList
import com.mirezo.task.net.taskApi

public class TaskListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    private val emptyView by lazy { EmptyView(this) }
    private val adapter by lazy { TaskListAdapter() }
    /**
     * 1-based page of the newest request; it is sent with a page size of 10.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_list)

        findViewById<SwipeRefreshLayout>(R.id.rl_refresh).setOnRefreshListener(this)
        findViewById<CustomActionBar>(R.id.action_bar).setOnRightButtonClickListener {
            ActivityUtils.startActivity(this, TaskHistoryActivity::class.java)
        }
        adapter.setEmptyView(emptyView)
        adapter.loadMoreModule.isAutoLoadMore = true
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
        adapter.animationEnable = true
        adapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        // Called by the adapter when scrolling reaches the end while load more is enabled; the
        // counter must rise before loadList reads it.
        adapter.loadMoreModule.setOnLoadMoreListener {
            page++
            loadList()
        }
        adapter.itemClickListener = {
            Intent(this, TaskInfoActivity::class.java).apply {
                // The tapped task's int id is handed to the detail screen under key_source_id.
                putExtras(Bundle().apply { putInt("key_source_id", it) })
            }.let { ActivityUtils.startActivity(this, it) }
        }

        findViewById<RecyclerView>(R.id.rv_task_list).adapter = adapter
        // onResume, which always follows, loads page 1.
    }

    override fun onRefresh() {
        // Turned off during a reload so no load-more request can interleave with it; onSuccess
        // turns it back on only after a full page.
        adapter.loadMoreModule.isEnableLoadMore = false
        page = 1
        loadList()
    }

    override fun onResume() {
        super.onResume()
        adapter.loadMoreModule.isEnableLoadMore = false
        page = 1
        loadList()
    }

    private fun loadList() {
        // The page size 10 here must match the size check in onSuccess, or the end of the list is
        // detected wrongly. A reply for a page that a reload from page 1 has since replaced is
        // dropped.
        val requested = page
        ApiClient.instance.taskApi.getTaskList(page, 10)
            .enqueue(object : CommonCallback<TaskList>() {
                override fun onSuccess(result: TaskList) {
                    if (requested != page) return
                    // Stops the refresh spinner whichever path started the load: a swipe, onResume
                    // or load more.
                    findViewById<SwipeRefreshLayout>(R.id.rl_refresh).isRefreshing = false
                    // Page 1 replaces the whole list, so items loaded before a refresh are
                    // dropped; later pages are appended.
                    if (page > 1) {
                        adapter.addData(result.list)
                    } else {
                        adapter.setList(result.list)
                    }
                    emptyView.setEmptyInfo("当前任务列表为空")
                    // With size 10, a reply of 4 tasks ends paging, while 10 tasks re-enables it;
                    // if the last page holds exactly 10, the following request returns 0 and ends
                    // it.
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
                    // On a page-1 failure the adapter keeps its old items, and only the empty text
                    // changes to the failure message.
                    adapter.loadMoreModule.loadMoreFail()
                    // roll back the page that failed to load
                    if (page > 1) {
                        // Page 1 is never rolled back, so the counter cannot drop below 1; a
                        // failed page 2 drops it to 1 and the next load-more retries page 2.
                        page--
                    }
                    emptyView.setEmptyInfo("加载失败,请重试")
                }
            })
    }
}
