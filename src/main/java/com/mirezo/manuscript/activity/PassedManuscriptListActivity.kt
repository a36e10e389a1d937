/*
 * Paged list of manuscripts. It loads page 1 on start, appends further pages as the user scrolls,
 * and reloads from page 1 on pull-to-refresh. The page field is shared state: load-more increments
 * it before a request, refresh resets it, and a failed later page rolls it back. Each reply is
 * checked against the page it was requested for. Only items with articleType 1 are shown, but the
 * unfiltered reply size decides whether more pages exist.
 */
package com.mirezo.manuscript.activity

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.widget.CustomLoadMoreView
import com.mirezo.library.widget.EmptyView
import com.mirezo.manuscript.R
import com.mirezo.manuscript.adapter.PassedManuscriptAdapter
import com.mirezo.manuscript.net.manuscriptApi
import com.mirezo.manuscript.net.response.PassedManuscript

class PassedManuscriptListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * 1-based number of the most recently requested page.
     */
    private var page = 1
    /**
     * Page size sent to the server. A reply shorter than this ends paging.
     */
    private val pageSize = 10
    private val emptyView by lazy { EmptyView(this) }
    private val adapter by lazy { PassedManuscriptAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passed_manuscript_list)
        adapter.setEmptyView(emptyView)

        adapter.loadMoreModule.isAutoLoadMore = true
        // Load-more never fires while the first page doesn't fill the screen.
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        adapter.animationEnable = true

        adapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        // page is advanced before the request, so onError must undo it.
        adapter.loadMoreModule.setOnLoadMoreListener {
            page++
            loadManuscripts()
        }

        // Opens the preview with the same three extra keys the edit screen's popup menu uses.
        adapter.onManuscriptClick = { title, author, url ->
            val bundle = Bundle().apply {
                putString("key_title", title)
                putString("key_author", author)
                putString("key_url", url)
            }
            ActivityUtils.startActivity(bundle, this@PassedManuscriptListActivity, PreviewManuscriptActivity::class.java)
        }

        val rvPassedManuscript = findViewById<RecyclerView>(R.id.rv_passed_manuscript)
        rvPassedManuscript.adapter = adapter

        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.rl_refresh)
        swipeRefresh.setOnRefreshListener(this)
        loadManuscripts()
    }

    override fun onRefresh() {
        // Load-more is switched off while refreshing, so scrolling can't request a later page of
        // the stale list. onSuccess turns it back on only when a full page arrives.
        adapter.loadMoreModule.isEnableLoadMore = false
        page = 1
        loadManuscripts()
    }

    private fun loadManuscripts() {
        // A reply for a page that a reload from page 1 has since replaced is dropped.
        val requestedPage = page
        ApiClient.manuscriptApi.getArticleList(page, pageSize).enqueue(object : CommonCallback<List<PassedManuscript>>() {
            override fun onError(e: Exception) {
                if (requestedPage != page) return
                val refresh = findViewById<SwipeRefreshLayout>(R.id.rl_refresh)
                refresh.isRefreshing = false
                e.message?.let { showErrorToast(it) }
                adapter.loadMoreModule.loadMoreFail()
                // Undoes the load-more increment so a retry asks for the same page. Page 1 is
                // never decremented.
                if (page > 1) page--
                emptyView.setEmptyInfo("加载失败,请重试")
            }

            override fun onSuccess(t: List<PassedManuscript>) {
                if (requestedPage != page) return
                val refresh = findViewById<SwipeRefreshLayout>(R.id.rl_refresh)
                refresh.isRefreshing = false
                // Filtering happens after paging, so a page of 10 may add fewer rows, or none.
                val passedManuscripts = t.filter { it.articleType == 1 }
                if (page > 1) {
                    adapter.addData(passedManuscripts)
                } else {
                    adapter.setList(passedManuscripts)
                }
                // After a success, the empty text goes back to the normal message, replacing any
                // earlier failure text.
                emptyView.setEmptyInfo(getString(R.string.current_is_empty))
                // Uses the unfiltered size. For example, 10 items of which 3 have type 1 still
                // count as a full page, so paging continues.
                if (t.size < pageSize) {
                    adapter.loadMoreModule.loadMoreEnd()
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                    adapter.loadMoreModule.isEnableLoadMore = true
                }
            }
        })
    }
}
