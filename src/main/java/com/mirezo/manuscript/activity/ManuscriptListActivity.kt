/*
 * Shows the user's manuscripts in one list: on the first page, up to two auditing manuscripts plus
 * a "watch all" row, followed by drafts fetched a page at a time. loadManuscripts sends the
 * auditing request and the first draft request together. Each callback marks its own loaded flag,
 * and the callback that finds the other flag already set calls populateList, which builds the rows
 * and sets the load-more state. Scrolling to the end fetches only further draft pages. Refresh,
 * resume and a successful edit all restart from page 1.
 */
package com.mirezo.manuscript.activity

import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.widget.EmptyView
import com.mirezo.manuscript.R
import com.mirezo.manuscript.adapter.ManuscriptListAdapter
import com.mirezo.manuscript.adapter.ManuscriptListLoadMoreView
import com.mirezo.manuscript.net.manuscriptApi
import com.mirezo.manuscript.net.response.AuditingManuscript
import com.mirezo.manuscript.net.response.ManuscriptFromDrafts
import com.mirezo.manuscript.net.response.WatchAll
import kotlinx.android.synthetic.main.activity_manuscript_list.*

class ManuscriptListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        const val zeroCode = 0

        /**
         * Builds the rows from auditingList, draftList and draftsReceived, so call it only once
         * both loads have finished. Page 1 replaces the adapter's rows, and later pages append to
         * them.
         */
        private fun populateList(
            manuscriptListActivity: ManuscriptListActivity, currentPage: Int
        ) {
            val populatedList: MutableList<MultiItemEntity> = mutableListOf()
            // 第一页时,添加审核中的原创稿件
            if (currentPage == 1) {
                val isEnableWatchAll: Boolean
                val title: String
                // Exactly two auditing items take the else branch, so both are shown with a
                // disabled row. With five items, rows 0 and 1 are shown and the title count is 5.
                // With twelve items, the count reads "9+".
                if (manuscriptListActivity.auditingList.size > 2) {
                    populatedList.add(manuscriptListActivity.auditingList[0])
                    populatedList.add(manuscriptListActivity.auditingList[1])

                    val dataSize: String = if (manuscriptListActivity.auditingList.size > 9) {
                        "9+"
                    } else manuscriptListActivity.auditingList.size.toString()
                    title = "查看全部审核中稿件($dataSize)"
                    isEnableWatchAll = true
                } else {
                    manuscriptListActivity.auditingList.forEach {
                        populatedList.add(it)
                    }
                    title = "没有更多审核中稿件"
                    isEnableWatchAll = false
                }
                // With no auditing items there is no summary row, so the page starts directly with
                // drafts.
                if (manuscriptListActivity.auditingList.isNotEmpty()) {
                    // 添加"查看全部审核中稿件"条目
                    populatedList.add(WatchAll(isEnableWatchAll, title))
                }
            }
            // 添加草稿
            populatedList.addAll(manuscriptListActivity.draftList)
            // The message is set only when this batch adds no rows, and the adapter shows
            // emptyView only when its list is empty.
            if (populatedList.isEmpty()) {
                manuscriptListActivity.emptyView.setEmptyInfo("当前稿件列表为空")
            }
            if (currentPage == 1) {
                // 设置列表项
                manuscriptListActivity.manuscriptAdapter.setList(populatedList)
            } else {
                manuscriptListActivity.manuscriptAdapter.addData(populatedList)
            }
            // 草稿数据不足一页时,显示"没有更多数据"
            if (manuscriptListActivity.draftsReceived < manuscriptListActivity.pageSize) {
                manuscriptListActivity.manuscriptAdapter.loadMoreModule.loadMoreEnd(true)
                manuscriptListActivity.manuscriptAdapter.loadMoreModule.isEnableLoadMore = false
            } else {
                manuscriptListActivity.manuscriptAdapter.loadMoreModule.loadMoreComplete()
                manuscriptListActivity.manuscriptAdapter.loadMoreModule.isEnableLoadMore = true
            }
        }
    }

    // Lazy creation defers construction until onCreate first reads manuscriptAdapter.
    private val adapterHolder: ManuscriptListAdapter by lazy { ManuscriptListAdapter() }

    // Built on first access in onCreate, with the activity as its context.
    private val emptyViewHolder: EmptyView by lazy { EmptyView(this) }

    /**
     * 记录: 审核中的稿件
     */
    private val auditingList: ArrayList<AuditingManuscript> = ArrayList()

    /**
     * 记录: 稿件草稿
     */
    private val draftList: ArrayList<ManuscriptFromDrafts> = ArrayList()

    // The server's count for the latest draft page, before the articleType filter: a full page
    // means more may follow.
    private var draftsReceived = 0

    // Sent as the request page size and compared against draftsReceived to decide whether another
    // page may exist.
    private val pageSize = 10

    private val manuscriptAdapter: ManuscriptListAdapter
        get() = adapterHolder

    // Both flags start true and are cleared by loadManuscripts. A load-more request clears only
    // draftsLoaded, so its result populates at once.
    private var auditingLoaded = true
    private var draftsLoaded = true

    private val emptyView: EmptyView
        get() = emptyViewHolder

    // Reset to 1 by loadManuscripts and raised by load-more. It is also passed to populateList to
    // choose between replacing and appending.
    private var currentPage = 1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 101 is the request code used when editManuscript opens the editor. Load-more is switched
        // off so that no draft page is appended while the reload runs.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            manuscriptAdapter.loadMoreModule.isEnableLoadMore = false
            loadManuscripts()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manuscript_list)
        manuscriptAdapter.setEmptyView(emptyView)
        // 添加默认加载更多
        manuscriptAdapter.loadMoreModule.isAutoLoadMore = true
        // 不足一页时也可加载更多
        manuscriptAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
        // 动画
        manuscriptAdapter.animationEnable = true
        // 加载更多的样式
        manuscriptAdapter.loadMoreModule.loadMoreView = ManuscriptListLoadMoreView()
        // 上拉加载更多的事件
        manuscriptAdapter.loadMoreModule.setOnLoadMoreListener {
            // Only drafts are paged. Auditing items come from the page-1 request alone.
            ++currentPage
            // 标记: 草稿加载未完成
            draftsLoaded = false
            ApiClient.manuscriptApi.getArticleFromDrafts(
                currentPage, pageSize
            ).enqueue(object : CommonCallback<List<ManuscriptFromDrafts>>() {
                override fun onError(e: Exception) {
                    e.message?.let {
                        LogUtils.eTag(tag, it)
                        showErrorToast(it)
                    }
                    draftsLoaded = true
                    // Steps the page back, so a retry asks for the same page again. The rows
                    // already shown stay as they are.
                    currentPage--
                    manuscriptAdapter.loadMoreModule.loadMoreFail()
                    emptyView.setEmptyInfo("加载失败,请重试")
                    rl_refresh.isRefreshing = false
                }

                override fun onSuccess(t: List<ManuscriptFromDrafts>) {
                    // draftList holds just the latest page, because populateList appends it to
                    // rows already in the adapter.
                    draftList.clear()
                    draftList.addAll(t.filter {
                        it.articleType == 1
                    })
                    draftsReceived = t.size
                    draftsLoaded = true
                    // If a full reload is in flight, auditingLoaded is false and the auditing
                    // callback will populate instead.
                    if (auditingLoaded) {
                        rl_refresh.isRefreshing = false
                        populateList(this@ManuscriptListActivity, currentPage)
                    }
                }
            })

        }
        // Wires the row actions the adapter exposes: preview, watch all, edit and delete.
        manuscriptAdapter.subscriberConfigurer = {
            previewManuscript { title, author, url ->
                val bundle = Bundle()
                // The preview screen receives title, author and url under these keys.
                bundle.putString(
                    "key_title", title
                )
                bundle.putString(
                    "key_author", author
                )
                bundle.putString(
                    "key_url", url
                )
                ActivityUtils.startActivity(
                    bundle, this@ManuscriptListActivity, PreviewManuscriptActivity::class.java
                )
            }
            watchAllAudit {
                ActivityUtils.startActivity(
                    this@ManuscriptListActivity, AuditingManuscriptListActivity::class.java
                )
            }
            editManuscript { id ->
                val intent = Intent(this@ManuscriptListActivity, CreateEditManuscriptActivity::class.java)
                intent.putExtra("key_manuscript_id", id)
                // Started for a result so that onActivityResult can reload when the editor returns
                // RESULT_OK.
                ActivityUtils.startActivityForResult(this@ManuscriptListActivity, intent, 101)
            }
            deleteManuscript { manuscript ->
                showDialog(message = "请确认是否删除该稿件",
                           onPositiveClick = { _, _ ->
                               ApiClient.manuscriptApi.deleteDraftsArticle(manuscript.id).enqueue(object : CommonCallback<String>() {
                                   override fun onError(e: Exception) {
                                       e.message?.let {
                                           showErrorToast(it)
                                       }
                                   }

                                   override fun onSuccess(t: String) {
                                       showSuccessToast(t)
                                       // Only the adapter row is removed. draftList and the page
                                       // counters are left unchanged until the next reload.
                                       manuscriptAdapter.remove(manuscript)
                                   }
                               })
                           })
            }
        }
        // Attached after the load-more module and the row actions are configured.
        rv_manuscript_list.adapter = manuscriptAdapter

        rl_refresh.setOnRefreshListener(this)

        action_bar.setOnRightButtonClickListener {
            // The action bar's right button opens the list of passed manuscripts.
            ActivityUtils.startActivity(
                this, PassedManuscriptListActivity::class.java
            )
        }

        ib_create_manuscript.setOnClickListener {
            ActivityUtils.startActivity(this, CreateEditManuscriptActivity::class.java)
        }
    }

    override fun onRefresh() {
        // Load-more is disabled while page 1 reloads, so a draft page cannot be appended
        // meanwhile.
        manuscriptAdapter.loadMoreModule.isEnableLoadMore = false
        loadManuscripts()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first start, so it also performs
        // the initial load.
        loadManuscripts()
    }

    // Resets paging and clears both flags before sending the two page-1 requests. Their callbacks
    // may arrive in either order.
    private fun loadManuscripts() {
        currentPage = 1
        auditingLoaded = false
        draftsLoaded = false

        ApiClient.manuscriptApi.getUserAuditArticleList(
            currentPage, pageSize
        )
            .enqueue(object : CommonCallback<List<AuditingManuscript>>() {
                // A failed auditing request counts as an empty auditing list, so the drafts can
                // still be shown. No toast is shown for it.
                override fun onError(e: Exception) {
                    LogUtils.eTag(tag, e.message)
                    auditingList.clear()
                    auditingLoaded = true
                    if (draftsLoaded) {
                        rl_refresh.isRefreshing = false
                        populateList(this@ManuscriptListActivity, currentPage)
                    }
                }

                override fun onSuccess(t: List<AuditingManuscript>) {
                    auditingList.clear()
                    auditingList.addAll(t.filter {
                        // Only items with articleType 1 are kept, the same filter applied to
                        // drafts.
                        it.articleType == 1
                    })
                    auditingLoaded = true
                    if (draftsLoaded) {
                        // Sets load-more from draftsReceived before populateList, which applies
                        // the same check again afterwards.
                        if (draftsReceived < pageSize) {
                            manuscriptAdapter.loadMoreModule.loadMoreEnd(true)
                            manuscriptAdapter.loadMoreModule.isEnableLoadMore = false
                        } else {
                            manuscriptAdapter.loadMoreModule.loadMoreComplete()
                            manuscriptAdapter.loadMoreModule.isEnableLoadMore = true
                        }
                        rl_refresh.isRefreshing = false
                        populateList(this@ManuscriptListActivity, currentPage)
                    }
                }
            })

        ApiClient.manuscriptApi.getArticleFromDrafts(
            currentPage, pageSize
        )
            .enqueue(object : CommonCallback<List<ManuscriptFromDrafts>>() {
                // Clearing drafts and setting draftsReceived to 0 makes populateList end
                // load-more, so no page 2 is requested after a failed page 1.
                override fun onError(e: Exception) {
                    e.message?.let {
                        LogUtils.eTag(tag, it)
                        showErrorToast(it)
                    }
                    draftList.clear()
                    draftsReceived = 0
                    draftsLoaded = true
                    if (auditingLoaded) {
                        rl_refresh.isRefreshing = false
                        populateList(this@ManuscriptListActivity, currentPage)
                    }
                }

                override fun onSuccess(t: List<ManuscriptFromDrafts>) {
                    draftList.clear()
                    draftList.addAll(t.filter {
                        it.articleType == 1
                    })
                    // The unfiltered count is recorded because it shows whether the server
                    // returned a full page.
                    draftsReceived = t.size
                    draftsLoaded = true
                    if (auditingLoaded) {
                        rl_refresh.isRefreshing = false
                        populateList(this@ManuscriptListActivity, currentPage)
                    }
                }
            })
    }
}
