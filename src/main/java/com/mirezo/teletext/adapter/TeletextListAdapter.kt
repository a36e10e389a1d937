/*
 * Binds Teletext rows: Glide loads the cover, the title is set, and createTime is cut to a slashed
 * date, with the time view hidden if that fails. Each bind creates a new
 * TeletextEditDeleteSubscriber and lets menuCallback fill it. The row click calls its onOpen
 * handler, and a popup behind the more button calls onDelete or onEdit with the bound item.
 * LoadMoreModule adds load-more support to the adapter.
 */
package com.mirezo.teletext.adapter

import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.library.adapter.PopupListAdapter
import com.mirezo.teletext.R
import com.mirezo.teletext.net.response.Teletext
import com.mirezo.teletext.subscriber.TeletextEditDeleteSubscriber

/**
 * 图文列表适配器
 */
class TeletextListAdapter : BaseQuickAdapter<Teletext, BaseViewHolder>(R.layout.item_teletext),
    LoadMoreModule {

    companion object {
        const val defaultIndex = 0
    }

    /**
     * Runs on every bind with a fresh subscriber as receiver to set its handlers; if it is null,
     * no handler is set and clicks do nothing.
     */
    var menuCallback: (TeletextEditDeleteSubscriber.() -> Unit)? = null

    // 图片加载请求选项
    private val requestOptions by lazy {
        RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565) // 使用 RGB_565 解码
            .placeholder(R.drawable.bg_img_loading) // 正在加载时的占位符
            .error(R.drawable.ic_img_fail) // 错误时加载的图片
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.DATA) // 缓存原始图片
    }

    override fun convert(holder: BaseViewHolder, item: Teletext) {
        Glide.with(context)
            .load(item.coverImg)
            .apply(requestOptions)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.getView<ImageView>(R.id.iv_item_image))
        holder.setText(R.id.tv_item_title, item.title)
        // If createTime has no space, indexOf returns -1 and substring throws, so the catch hides
        // the time view instead of failing the bind.
        try {
            val time = item.createTime // 只取空格前的日期部分，并把 - 换成 /
            holder.setText(R.id.tv_item_time, time.substring(0, time.indexOf(" ")).replace("-", "/"))
            holder.setVisible(R.id.tv_item_time, true)
        } catch (e: Exception) {
            LogUtils.eTag("TeletextListAdapter", "createTime 解析失败")
            e.printStackTrace()
            holder.setVisible(R.id.tv_item_time, false)
        }

        // One subscriber per bind, captured together with this item by both click listeners below.
        val subscriber = TeletextEditDeleteSubscriber()
        menuCallback?.invoke(subscriber)

        holder.itemView.setOnClickListener {
            subscriber.onOpen?.invoke(item.id, item.title)
        }

        val moreView: ImageButton = holder.getView(R.id.ib_more)
        moreView.setOnClickListener {
            // A new popup is built on every tap, and its entries keep list order, which the
            // position switch below relies on.
            val popupMenu = ListPopupWindow(context)
            val list = arrayListOf("冻结", "编辑")
            popupMenu.setAdapter(PopupListAdapter(context, list))
            popupMenu.apply {
                setContentWidth(context.resources.getDimensionPixelSize(R.dimen.dp_108))
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                anchorView = moreView
                // While shown, a modal popup takes all touch and key input.
                isModal = true
                setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_popup_menu_down))
                // Moves the popup up from its default place below the button by the button's
                // height plus dp_80.
                val verticalOffset = -moreView.measuredHeight - context.resources.getDimensionPixelSize(R.dimen.dp_80) // 离控件顶部差多少
                setVerticalOffset(verticalOffset)
                setDropDownGravity(Gravity.END)

                setOnItemClickListener { _, _, position, _ ->
                    when (position) {
                        // Positions index the labels list above, so reordering those labels
                        // changes which handler each entry calls.
                        0 -> subscriber.onDelete?.invoke(item)
                        1 -> subscriber.onEdit?.invoke(item)
                    }
                    popupMenu.dismiss()
                }
                show()
            }
            // The list exists only once the popup shows.
            popupMenu.listView?.divider = ContextCompat.getDrawable(context, R.drawable.divider_list)
        }
    }

}
