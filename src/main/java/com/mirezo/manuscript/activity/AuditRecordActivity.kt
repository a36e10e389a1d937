/*
 * Shows a paged, pull-to-refresh list of audit records from manuscriptApi, keeping only records
 * whose articleType is 1. Tapping a record opens PreviewManuscriptActivity with its pass flag,
 * title, author and url. onCreate sets up the adapter's load-more module and the refresh listener,
 * then loads page 1. Load-more raises pageNum and onRefresh resets it to 1, and both then call
 * loadAuditRecords. pageNum is the shared state: each reply checks it against the page it asked
 * for, uses it to choose between appending and replacing, and rolls it back when a later page
 * fails.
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
import com.mirezo.manuscript.adapter.AuditRecordAdapter
import com.mirezo.manuscript.net.manuscriptApi
import com.mirezo.manuscript.net.response.AuditRecord
import kotlinx.android.synthetic.main.activity_audit_record.*

class AuditRecordActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    private val emptyView by lazy { EmptyView(this) }
    private val adapter by lazy { AuditRecordAdapter() }

    // Used both as the request size and as the end-of-list test: a reply with fewer than 10
    // records means there is no further page.
    private val pageSize = 10
    // One-based number of the page last requested.
    private var pageNum = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_record)

        rl_refresh.setOnRefreshListener(this)
        adapter.setEmptyView(emptyView)
        adapter.loadMoreModule.isAutoLoadMore = true
        // Load-more does not fire when the first page is too short to fill the list.
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        adapter.animationEnable = true
        adapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        adapter.loadMoreModule.setOnLoadMoreListener {
            // Raised before the call so loadAuditRecords requests the next page.
            pageNum++
            loadAuditRecords()
        }
        rv_audit_record.adapter = adapter
        adapter.onRecordClick = { isPassed, title, author, url ->
            ActivityUtils.startActivity(Bundle().apply {
                putBoolean("key_is_passed", isPassed)
                putString("key_title", title)
                putString("key_author", author)
                putString("key_url", url)
            }, this, PreviewManuscriptActivity::class.java)
        }

        loadAuditRecords()
    }

    override fun onRefresh() {
        // Load-more is switched off while page 1 reloads, so scrolling cannot raise pageNum
        // meanwhile. onSuccess switches it back on only after a full page arrives.
        adapter.loadMoreModule.isEnableLoadMore = false
        pageNum = 1
        loadAuditRecords()
    }

    private fun loadAuditRecords() {
        // A reply for a page that a reload from page 1 has since replaced is dropped.
        val requestedPage = pageNum
        ApiClient.manuscriptApi
            .getAuditRecordList(pageNum, pageSize)
            .enqueue(object : CommonCallback<List<AuditRecord>>() {
                override fun onSuccess(result: List<AuditRecord>) {
                    // Example: page 3 is requested, then a refresh sets pageNum to 1 before the
                    // reply arrives; 3 != 1, so the reply is ignored.
                    if (requestedPage != pageNum) return
                    rl_refresh.isRefreshing = false
                    // only records with articleType 1 are shown
                    val finalList = arrayListOf<AuditRecord>()
                    for (record in result) {
                        if (record.articleType == 1) {
                            finalList.add(record)
                        }
                    }
                    // Page 1 replaces the list; any later page appends to it.
                    if (pageNum > 1) {
                        adapter.addData(finalList)
                    } else {
                        adapter.setList(finalList)
                    }
                    emptyView.setEmptyInfo(getString(R.string.current_is_empty))
                    // Compared against the unfiltered reply, so a page of 10 records with only 4
                    // of type 1 still allows another page.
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
                    // Only a failed first page clears the list, so the empty view shows the
                    // failure text. A later page keeps the records already shown.
                    if (pageNum == 1) {
                        adapter.setList(null)
                    }
                    adapter.loadMoreModule.loadMoreFail()
                    // Stepping back means a retry asks for the same page: a failed page 3 leaves
                    // pageNum at 2, and the next load-more raises it to 3 again.
                    if (pageNum > 1) {
                        pageNum--
                    }
                    emptyView.setEmptyInfo("加载失败,请重试")
                }
            })
    }
}
