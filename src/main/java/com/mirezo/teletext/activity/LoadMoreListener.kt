/*
 * On each load-more event, adds one to the activity's pageIndex and then calls loadPage.
 */
package com.mirezo.teletext.activity

import com.chad.library.adapter.base.listener.OnLoadMoreListener

class LoadMoreListener internal constructor(private val activity: TeletextRoomActivity) : OnLoadMoreListener {
    override fun onLoadMore() {
        activity.pageIndex++
        activity.loadPage()
    }
}
