/*
 * Supplies a custom load-more footer: getRootView inflates one layout, and each state getter
 * returns one child of it by id so the base class can show the view for loading, complete, end or
 * failure.
 */
package com.mirezo.manuscript.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.manuscript.R

class ManuscriptListLoadMoreView : BaseLoadMoreView() {
    /**
     * The layout is inflated with attachToRoot false, so the adapter can attach the returned view
     * itself.
     */
    override fun getRootView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context)
            .inflate(R.layout.view_manuscript_list_load_more, parent, false)

    override fun getLoadingView(holder: BaseViewHolder): View =
        holder.getView(R.id.load_more_loading_view)

    override fun getLoadComplete(holder: BaseViewHolder): View =
        holder.getView(R.id.load_more_load_complete_view)

    override fun getLoadEndView(holder: BaseViewHolder): View =
        holder.getView(R.id.load_more_load_end_view)

    override fun getLoadFailView(holder: BaseViewHolder): View =
        holder.getView(R.id.load_more_load_fail_view)
}
