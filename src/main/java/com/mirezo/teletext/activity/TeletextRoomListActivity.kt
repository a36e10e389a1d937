/*
 * Shows a paged list of teletext rooms loaded from teletextApi, with pull-to-refresh, automatic
 * load-more and per-item edit, freeze and open actions. All paging runs through pageIndex and
 * loadRooms: the first load starts at page 1, refresh and a successful result from the create/edit
 * screen reset it to 1, and load-more increments it. Page 1 replaces the adapter's list and later
 * pages are appended. Freezing a room asks for confirmation, calls deleteLive and, on success,
 * removes just that item locally.
 */
package com.mirezo.teletext.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.widget.CustomLoadMoreView
import com.mirezo.library.widget.EmptyView
import com.mirezo.teletext.R
import com.mirezo.teletext.adapter.TeletextListAdapter
import com.mirezo.teletext.net.response.Teletext
import com.mirezo.teletext.net.teletextApi
import kotlinx.android.synthetic.main.activity_teletext_list.*

class TeletextRoomListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        const val dummy = 0
    }

    // Held as a Lazy object, so every use goes through value; the same EmptyView is given to the
    // adapter and later has its message changed by loadRooms.
    private val emptyViewLazy = lazy {
        EmptyView(this)
    }
    private val adapter by lazy {
        TeletextListAdapter()
    }

    private val pageSize = 10
    // One-based; after a failed load-more it is stepped back so the next attempt asks for the same
    // page again.
    private var pageIndex = 1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 134 is the request code used to start CreateTeletextRoomActivity for both new and edit,
        // so either one reloads from page 1. Load-more stays off during the reload and is turned
        // back on only when a full page arrives.
        if (Activity.RESULT_OK == resultCode && 134 == requestCode) {
            adapter.loadMoreModule.isEnableLoadMore = false
            pageIndex = 1
            loadRooms()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teletext_list)

        adapter.setEmptyView(emptyViewLazy.value)
        adapter.loadMoreModule.isAutoLoadMore = true
        // With this off, a first page too short to fill the screen does not trigger load-more by
        // itself.
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        adapter.animationEnable = true
        adapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        adapter.loadMoreModule.setOnLoadMoreListener {
            pageIndex += 1
            loadRooms()
        }
        // Edit sends action_edit with the room's id, title and cover in a Bundle under key_extras,
        // while new sends only action_new; both come back through onActivityResult.
        adapter.menuCallback = {
            onEdit = { teletext ->
                val intent = Intent(this@TeletextRoomListActivity, CreateTeletextRoomActivity::class.java)
                intent.putExtra("key_action", "action_edit")
                val bundle = Bundle()
                bundle.putInt("key_id", teletext.id)
                bundle.putString("key_title", teletext.title)
                bundle.putString("key_cover", teletext.coverImg)
                intent.putExtra("key_extras", bundle)
                ActivityUtils.startActivityForResult(this@TeletextRoomListActivity, intent, 134)
            }
            onDelete = { teletext ->
                showDialog(message = "请确认是否冻结本直播间", onPositiveClick = { _, _ ->
                    MireZoLoader.showLoading(this@TeletextRoomListActivity)
                    ApiClient.teletextApi.deleteLive(teletext.id)
                        .enqueue(object : CommonCallback<String>() {
                            override fun onError(e: Exception) {
                                e.message?.let { showErrorToast(it) }
                                MireZoLoader.hideLoading()
                            }

                            override fun onSuccess(data: String) {
                                LogUtils.eTag(simpleName, data)
                                // The list is updated locally without reloading, so pageIndex is
                                // unchanged.
                                adapter.remove(teletext)
                                MireZoLoader.hideLoading()
                            }
                        })
                })
            }
            onOpen = { id, title ->
                val tIntent = Intent(this@TeletextRoomListActivity, TeletextRoomActivity::class.java)
                tIntent.putExtra("key_id", id)
                tIntent.putExtra("key_title", title)
                ActivityUtils.startActivity(tIntent)
            }
        }
        rv_teletext.adapter = adapter
        rl_refresh.setOnRefreshListener(this)
        action_bar.setOnRightButtonClickListener {
            val intent = Intent(this, CreateTeletextRoomActivity::class.java)
            intent.putExtra("key_action", "action_new")
            ActivityUtils.startActivityForResult(this, intent, 134)
        }
        loadRooms()
    }

    override fun onRefresh() {
        adapter.loadMoreModule.isEnableLoadMore = false
        pageIndex = 1
        loadRooms()
    }

    private fun loadRooms() {
        // A reply for a page that a reload from page 1 has since replaced is dropped.
        val requested = pageIndex
        // Example: a load-more asks for page 2, then a refresh sets pageIndex to 1; when the
        // page-2 reply arrives, requested is 2, so it returns without touching the list.
        ApiClient.teletextApi.getTwList(pageIndex, pageSize).enqueue(object : CommonCallback<List<Teletext>>() {
            override fun onError(e: Exception) {
                if (requested != pageIndex) return
                rl_refresh.isRefreshing = false
                e.message?.let { showErrorToast(it) }
                adapter.loadMoreModule.loadMoreFail()
                // For example, if a load-more for page 3 fails, pageIndex goes back to 2 and the
                // retry asks for page 3 again; a failed page 1 stays at 1.
                if (pageIndex > 1) pageIndex -= 1
                emptyViewLazy.value.setEmptyInfo("加载失败,请重试")
            }

            override fun onSuccess(data: List<Teletext>) {
                if (requested != pageIndex) return
                rl_refresh.isRefreshing = false
                // Page 1 replaces the list, so rows from before a refresh are dropped.
                if (pageIndex > 1) {
                    adapter.addData(data)
                } else {
                    adapter.setList(data)
                }
                emptyViewLazy.value.setEmptyInfo(getString(R.string.current_is_empty))
                // With pageSize 10, a reply of 7 rows ends load-more. A reply of exactly 10 allows
                // another request, and if that page is empty, 0 is below 10, so it ends there.
                if (data.size < pageSize) adapter.loadMoreModule.loadMoreEnd()
                else {
                    adapter.loadMoreModule.loadMoreComplete()
                    adapter.loadMoreModule.isEnableLoadMore = true
                }
            }
        })
    }
}
