/*
 * Shows a paged list of manuscripts awaiting audit, fetched ten at a time with
 * getAuditArticleList. onCreate wires the swipe refresh, the action bar button to
 * AuditRecordActivity, item taps to AuditManuscriptActivity and the adapter's load-more hook.
 * onResume and onRefresh both reset to page 1, while load-more advances pageIndex. loadAuditList
 * handles every reply: it keeps only entries with articleType 1, replaces or appends the adapter's
 * data according to the page, and decides from the unfiltered reply size whether more pages
 * remain.
 */
package com.mirezo.manuscript.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.widget.CustomActionBar
import com.mirezo.library.widget.CustomLoadMoreView
import com.mirezo.library.widget.EmptyView
import com.mirezo.manuscript.R
import com.mirezo.manuscript.adapter.AuditListAdapter
import com.mirezo.manuscript.net.manuscriptApi
import com.mirezo.manuscript.net.response.NeedAuditManuscript

class AuditListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created on the first findView call; it holds each id's view so that later lookups skip
     * findViewById.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private val emptyView by lazy {
        EmptyView(this)
    }
    private val adapter by lazy {
        AuditListAdapter()
    }
    private val pageSize = 10
    /**
     * The 1-based page that the current or next request asks for, shared by load-more, refresh,
     * resume and the reply handlers.
     */
    private var pageIndex = 1

    fun findView(@IdRes id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var result = viewCache!![id]
        // A stored null still counts as a miss, so an id that was not found is looked up again on
        // the next call.
        if (result == null) {
            result = findViewById(id)
            viewCache!![id] = result
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_list)
        // 初始化刷新控件
        (findView(R.id.rl_refresh) as SwipeRefreshLayout).setOnRefreshListener(this@AuditListActivity)
        // 设置右侧按钮事件,打开审核记录
        (findView(R.id.action_bar) as CustomActionBar).setOnRightButtonClickListener {
            ActivityUtils.startActivity(
                this,
                AuditRecordActivity::class.java
            )
        }
        // 设置列表项文章点击事件
        adapter.onItemClick = { id ->
            val intent = Intent(this@AuditListActivity, AuditManuscriptActivity::class.java)
            intent.putExtra("key_id", id)
            ActivityUtils.startActivityForResult(this, intent, 134)
        }
        // 设置空数据view
        adapter.setEmptyView(emptyView)
        // 设置加载更多监听器
        adapter.loadMoreModule.isAutoLoadMore = true
        // Load-more does not fire while the list is shorter than one screen, so a short first page
        // does not at once request page 2.
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        adapter.animationEnable = true
        adapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        adapter.loadMoreModule.setOnLoadMoreListener {
            // Advanced before the request; onError steps it back so that the same page is asked
            // for again.
            pageIndex++
            loadAuditList()
        }
        val rvAuditList = findView(R.id.rv_audit_list) as RecyclerView
        rvAuditList.adapter = adapter

    }

    override fun onRefresh() {
        // Load-more stays off until the page-1 reply re-enables it, so a scroll cannot request
        // page 2 while the reload is in flight.
        adapter.loadMoreModule.isEnableLoadMore = false
        pageIndex = 1
        loadAuditList()
    }

    override fun onResume() {
        // This also runs on first show and on return from AuditManuscriptActivity, so the list
        // reflects audits made there.
        adapter.loadMoreModule.isEnableLoadMore = false
        pageIndex = 1
        loadAuditList()
        super.onResume()
    }

    private fun loadAuditList() {
        // A reply for a page that a reload from page 1 has since replaced is dropped.
        val requestedPage = pageIndex
        ApiClient.manuscriptApi.getAuditArticleList(pageIndex, pageSize)
            .enqueue(object :
                CommonCallback<List<NeedAuditManuscript>>() {
                override fun onSuccess(data: List<NeedAuditManuscript>) {
                    if (requestedPage != pageIndex) return
                    (findView(R.id.rl_refresh) as SwipeRefreshLayout).isRefreshing = false
                    val list = mutableListOf<NeedAuditManuscript>()
                    data.forEach {
                        // Items of other types are dropped, so a page may show fewer than pageSize
                        // entries.
                        if (it.articleType == 1) {
                            list.add(it)
                        }
                    }
                    if (pageIndex > 1) {
                        adapter.addData(list)
                    } else {
                        adapter.setList(list)
                    }
                    emptyView.setEmptyInfo("当前审核列表为空")
                    // Uses the unfiltered size: a full reply of 10 with 3 kept items still allows
                    // another page, while a reply of 7 items ends loading.
                    if (data.size < pageSize) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                        adapter.loadMoreModule.isEnableLoadMore = true
                    }
                }

                override fun onError(e: Exception) {
                    if (requestedPage != pageIndex) return
                    (findView(R.id.rl_refresh) as SwipeRefreshLayout).isRefreshing = false
                    val message = e.message
                    if (message != null) {
                        showErrorToast(message)
                    }
                    adapter.loadMoreModule.loadMoreFail()
                    // For example, a failing page 3 sets pageIndex back to 2, and the next
                    // load-more asks for page 3 again; page 1 is never lowered.
                    if (pageIndex > 1) {
                        pageIndex--
                    }
                    emptyView.setEmptyInfo("加载失败,请重试")
                }
            })
    }
}
