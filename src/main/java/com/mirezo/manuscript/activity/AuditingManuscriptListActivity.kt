/*
 * Shows a paged, pull-to-refresh list of the user's manuscripts under audit, keeping only items
 * whose articleType is 1. Tapping an item opens PreviewManuscriptActivity with its title, author
 * and url. onCreate sets up load-more, the click handler and refresh, then loads page 1. Load-more
 * raises pageNum and onRefresh resets it to 1, and both then call loadAuditingManuscripts. Each
 * reply compares pageNum with the page it requested before touching the list.
 */
package com.mirezo.manuscript.activity

import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.widget.CustomLoadMoreView
import com.mirezo.library.widget.EmptyView
import com.mirezo.manuscript.R
import com.mirezo.manuscript.adapter.AuditingListAdapter
import com.mirezo.manuscript.net.manuscriptApi
import com.mirezo.manuscript.net.response.AuditingManuscript
import kotlinx.android.synthetic.main.activity_auditing_manuscript_list.*

class AuditingManuscriptListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    private val adapter by lazy { AuditingListAdapter() }
    private val emptyView by lazy { EmptyView(this) }

    // Both the request size and the end-of-list test: a reply shorter than 10 items ends paging.
    private val pageSize = 10
    // One-based page last requested; it is lowered again when a later page fails.
    private var pageNum = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auditing_manuscript_list)

        adapter.setEmptyView(emptyView)
        adapter.loadMoreModule.isAutoLoadMore = true
        // No load-more when the first page does not fill the list.
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        adapter.animationEnable = true
        adapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        adapter.loadMoreModule.setOnLoadMoreListener {
            // Raised before the call so the loader requests the next page.
            pageNum++
            loadAuditingManuscripts()
        }
        adapter.onAuditingClick = { title, author, url ->
            ActivityUtils.startActivity(Bundle().apply {
                putString("key_title", title)
                putString("key_author", author)
                putString("key_url", url)
            }, this, PreviewManuscriptActivity::class.java)
        }
        rv_auditing.adapter = adapter
        rl_refresh.setOnRefreshListener(this)
        loadAuditingManuscripts()
    }

    override fun onRefresh() {
        // Load-more is left as it is here. onSuccess for page 1 then replaces the list.
        pageNum = 1
        loadAuditingManuscripts()
    }

    private fun loadAuditingManuscripts() {
        // A reply for a page that a reload from page 1 has since replaced is dropped.
        val requestedPage = pageNum
        ApiClient.manuscriptApi
            .getUserAuditArticleList(pageNum, pageSize)
            .enqueue(object : CommonCallback<List<AuditingManuscript>>() {
                override fun onSuccess(result: List<AuditingManuscript>) {
                    // A stale reply is skipped when pageNum has changed since the request, for
                    // example after a refresh resets it to 1.
                    if (requestedPage != pageNum) return
                    rl_refresh.isRefreshing = false
                    // only items with articleType 1 are shown
                    val finalList = arrayListOf<AuditingManuscript>()
                    for (item in result) {
                        if (item.articleType == 1) {
                            finalList.add(item)
                        }
                    }
                    // Page 1 replaces the shown items; later pages append.
                    if (pageNum > 1) {
                        adapter.addData(finalList)
                    } else {
                        adapter.setList(finalList)
                    }
                    emptyView.setEmptyInfo(getString(R.string.current_is_empty))
                    // Tested on the unfiltered reply, so a full page keeps paging even when
                    // filtering removes most of it.
                    if (result.size < pageSize) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                        adapter.loadMoreModule.isEnableLoadMore = true
                    }
                }

                override fun onError(e: Exception) {
                    if (requestedPage != pageNum) return
                    rl_refresh.isRefreshing = false
                    e.message?.let { showErrorToast(it) }
                    // The shown items are kept on failure of any page, including page 1.
                    adapter.loadMoreModule.loadMoreFail()
                    // Stepping back lets the next load-more request the failed page again, for
                    // example failed page 2 leaves pageNum at 1.
                    if (pageNum > 1) {
                        pageNum--
                    }
                    emptyView.setEmptyInfo("加载失败,请重试")
                }
            })
    }
}
