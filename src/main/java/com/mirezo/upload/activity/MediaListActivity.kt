/*
 * Shows a paged list of uploaded media from getVideoBackList, with pull-to-refresh and automatic
 * load-more. The page field is shared state: load-more increments it, refresh resets it to 1, and
 * loadData requests whatever page it holds. Each reply compares the page it asked for with the
 * current one, so a reply that a refresh has overtaken is ignored. Page 1 replaces the list, later
 * pages append to it, and a page shorter than pageSize ends paging. Tapping an item opens a
 * view-only video or image preview.
 */
package com.mirezo.upload.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.activity.ReviewImageActivity
import com.mirezo.library.activity.ReviewVideoActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.widget.CustomLoadMoreView
import com.mirezo.library.widget.EmptyView
import com.mirezo.upload.R
import com.mirezo.upload.adapter.MediaListAdapter
import com.mirezo.upload.net.getMediaUploadApi
import com.mirezo.upload.net.response.MediaRecord
import kotlinx.android.synthetic.main.activity_media_list.*

class MediaListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    private val adapter by lazy {
        MediaListAdapter()
    }
    private var page = 1
    private val pageSize = 10
    private val emptyView by lazy {
        EmptyView(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_list)
        adapter.setEmptyView(emptyView)
        adapter.animationEnable = true
        adapter.loadMoreModule.isAutoLoadMore = true
        // Load-more stays off while the first page does not fill the screen.
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        adapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        // page is raised before loadData so the request asks for the next page; onError lowers it
        // again on failure.
        adapter.loadMoreModule.setOnLoadMoreListener {
            page++
            loadData()
        }
        // Type 1 opens the video player, and type 3 opens the image viewer with a one-item list at
        // position 0. Any other type does nothing.
        adapter.onItemClickListener = { type: Int, uri: Uri ->
            if (type == 1) { // 视频
                val intent = Intent(this, ReviewVideoActivity::class.java)
                intent.putExtra("key_uri", uri)
                intent.putExtra("key_is_only_review", true)
                ActivityUtils.startActivity(this, intent)
            } else if (type == 3) { // 图片
                val bundle = Bundle()
                bundle.putParcelableArrayList("key_uri_list", arrayListOf(uri))
                bundle.putInt("key_position", 0)
                bundle.putBoolean("key_is_only_review", true)
                ActivityUtils.startActivity(bundle, this, ReviewImageActivity::class.java)
            }
        }

        rv_media_list.adapter = adapter
        rl_refresh.setOnRefreshListener(this)
        loadData()
    }
    override fun onRefresh() {
        // Load-more is off during a refresh, so a scroll cannot raise page while page 1 loads. It
        // comes back on only after a full page arrives.
        adapter.loadMoreModule.isEnableLoadMore = false
        page = 1
        loadData()
    }

    /**
     * 加载数据
     */
    private fun loadData() {
        // A reply for a page that a refresh has since replaced is dropped.
        val requested = page
        getMediaUploadApi(ApiClient.instance).getVideoBackList(page, pageSize)
            .enqueue(object : CommonCallback<List<MediaRecord>>() {
                override fun onSuccess(response: List<MediaRecord>) {
                    // Example: a refresh sets page to 1 while a page-3 request is pending; that
                    // reply has requested 3 and returns here without touching the list.
                    if (requested != page) return
                    rl_refresh.isRefreshing = false
                    if (page > 1) { // 加载更多
                        adapter.addData(response)
                    } else { // 刷新
                        adapter.setList(response)
                    }
                    // Set after every success, so an earlier failure message is replaced.
                    emptyView.setEmptyInfo(getString(R.string.current_is_empty))
                    // With pageSize 10, a reply of 7 records ends load-more, while 10 records
                    // leaves it enabled for another page.
                    if (response.size < pageSize) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                        adapter.loadMoreModule.isEnableLoadMore = true
                    }
                }

                override fun onError(exception: Exception) {
                    if (requested != page) return
                    rl_refresh.isRefreshing = false
                    exception.message?.let {
                        showErrorToast(it)
                    }
                    adapter.loadMoreModule.loadMoreFail()
                    // Undoes the load-more increment so a retry asks for the same page; page 1
                    // stays 1.
                    if (page > 1) --page
                    emptyView.setEmptyInfo("加载失败,请重试")
                }
            })
    }
}
