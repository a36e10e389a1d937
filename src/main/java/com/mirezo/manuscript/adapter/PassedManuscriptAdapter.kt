/*
 * Binds passed manuscripts to a single row layout with a title, a relative update time and a
 * rounded cover image loaded through Glide. Clicking a row reports its title, author and preview
 * link through onManuscriptClick. One shared RequestOptions is reused on every bind. Paging comes
 * from LoadMoreModule.
 */
package com.mirezo.manuscript.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.library.utils.formatTimeAgo
import com.mirezo.manuscript.R
import com.mirezo.manuscript.net.response.PassedManuscript

class PassedManuscriptAdapter : BaseQuickAdapter<PassedManuscript, BaseViewHolder>(
    R.layout.item_passed_manuscript), LoadMoreModule {

    companion object {
        /**
         * This index selects the first entry of coverImg as the shown cover.
         */
        const val DEFAULT_INDEX = 0
    }

    // 因为所有item的数据是相同的, 所有只创建一次
    private val requestOptions: RequestOptions by lazy {
        RequestOptions().apply {
                error(R.drawable.ic_img_fail)
                transform(CenterCrop(),
                    RoundedCorners(context.resources.getDimensionPixelSize(R.dimen.dp_4)))
                // DATA caches the fetched source data on disk, not the transformed result.
                diskCacheStrategy(DiskCacheStrategy.DATA)
        }
    }

    // item点击事件回调, 参数: 标题, 作者, 预览链接
    var onManuscriptClick: ((title: String, author: String, previewUrl: String) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: PassedManuscript) {
        item.let {
            holder.setText(R.id.tv_manuscript_title, it.title)
            // updateTime is treated as seconds and multiplied by 1000 for formatTimeAgo.
            holder.setText(R.id.tv_create_time, formatTimeAgo(it.updateTime * 1000))
            // The loading drawable shows as a thumbnail until the cover arrives. The error
            // drawable in requestOptions shows if the load fails.
            Glide.with(context)
                .load(it.coverImg[DEFAULT_INDEX])
                .thumbnail(Glide.with(context).load(R.drawable.bg_img_loading))
                .apply(requestOptions)
                .into(holder.getView<ImageView>(R.id.iv_manuscript_cover))
            holder.itemView.setOnClickListener { view ->
                onManuscriptClick?.invoke(it.title, it.author, it.previewUrl)
            }
        }
    }
}
