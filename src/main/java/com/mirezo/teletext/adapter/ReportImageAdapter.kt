/*
 * Loads each ImgInfo's resize URL with Glide into a rounded, center-cropped thumbnail, showing a
 * loading drawable first and a fail drawable on error. A tap collects the origin URL of every
 * item, in data order, and hands that list to imageClickListener with the tapped item's position.
 */
package com.mirezo.teletext.adapter

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.teletext.R
import com.mirezo.teletext.net.response.ImgInfo

/**
 * 图片采访适配器
 */
class ReportImageAdapter : BaseQuickAdapter<ImgInfo, BaseViewHolder>(R.layout.item_photo_dp72) {

    companion object {
        const val defaultIndex = 0
    }

    /**
     * Null means taps do nothing; the index matches the Uri list, since that list follows data
     * order.
     */
    var imageClickListener: ((list: ArrayList<Uri>, index: Int) -> Unit)? = null

    // 图片加载请求选项
    private val requestOptions by lazy {
        RequestOptions()
            .error(R.drawable.ic_img_fail) // 错误时加载的图片
            .centerCrop()
            .transform(
                CenterCrop(),
                RoundedCorners(context.resources.getDimensionPixelSize(
                    R.dimen.dp_4
                ))
            )
            .diskCacheStrategy(DiskCacheStrategy.DATA) // 缓存原始图片
    }

    override fun convert(holder: BaseViewHolder, item: ImgInfo) {
        val iv: ImageView = holder.getView(R.id.iv_photo)
        Glide.with(context)
            .load(item.resize)
            .thumbnail(Glide.with(context).load(R.drawable.bg_img_loading))
            .apply(requestOptions)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(iv)

        // The list is rebuilt on each tap, so it reflects data at click time and not at bind time.
        iv.setOnClickListener {
            val list = arrayListOf<Uri>()
            data.forEach { innerItem ->
                list.add(Uri.parse(innerItem.origin))
            }
            imageClickListener?.invoke(list, getItemPosition(item))
        }
    }
}
