/*
 * Renders a paged list of reports as timeline rows: each row gets its time, optional content, a
 * status tint and a more button, and the item type picks either a three-column image grid or a
 * video cover. Status drives most choices: 5 and 6 swap the cover for a default and show a label,
 * 1 to 3 set the tint and the popup entries, and above 3 playback falls back to the original
 * video. Clicks go to an ItemReportSubscriber built fresh on each bind from subscriberInitializer.
 * LoadMoreModule adds the library's load-more support.
 */
package com.mirezo.teletext.adapter

import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.library.adapter.PopupListAdapter
import com.mirezo.library.widget.Divider
import com.mirezo.teletext.R
import com.mirezo.teletext.net.response.Report
import com.mirezo.teletext.subscriber.ItemReportSubscriber

class ReportAdapter : BaseMultiItemQuickAdapter<Report, BaseViewHolder>(), LoadMoreModule {

    companion object {
        const val defaultType = 0//无意义
    }

    /**
     * Run against a new ItemReportSubscriber on each bind to attach the host's callbacks; when
     * null, an empty block is applied instead.
     */
    var subscriberInitializer: ((ItemReportSubscriber) -> Unit)? = null

    init {
        addItemType(1, R.layout.item_report_images)
        addItemType(2, R.layout.item_report_video)
    }

    //圆角
    private val requestOptions by lazy {
        // Lazy so that context is first read during a bind; failed loads show the default video
        // cover, and images are center-cropped and then rounded by the dp_4 dimension.
        RequestOptions()
            .error(R.drawable.video_cover_default)
            .transform(
                CenterCrop(), RoundedCorners(
                    context.resources.getDimensionPixelSize(R.dimen.dp_4)
                )
            )
            .diskCacheStrategy(DiskCacheStrategy.DATA)
    }

    //全透明间隙
    private val itemDecoration by lazy {
        // One transparent divider, dp_16 pixels wide and high, is shared by every image grid, so
        // it only spaces the cells apart.
        val divider = Divider.Builder()
            .apply { setColor(context.getColor(R.color.transparent)) }.divider
        val dimension = context.resources.getDimensionPixelSize(R.dimen.dp_16)
        divider.apply {
            dividerWidth = dimension; dividerHeight = dimension
        }
    }

    override fun convert(holder: BaseViewHolder, item: Report) {
        val report: Report = item

        // Visibility is set in both branches because holders are reused: blank content (empty or
        // only whitespace) hides the view, and without the else branch a row reused from a blank
        // report would stay hidden.
        holder.setText(R.id.tv_time, report.createTime)
        if (report.content.isBlank()) {
            holder.setGone(R.id.tv_content, true)
        } else {
            holder.setGone(R.id.tv_content, false)
            holder.setText(R.id.tv_content, report.content)
        }

        val subscriber = ItemReportSubscriber().apply(subscriberInitializer ?: {})

        when (holder.itemViewType) {
            1 -> {
                //九宫格
                holder.getView<RecyclerView>(R.id.rv_images).apply {
                    // A new layout manager and ReportImageAdapter are set on every bind, replacing
                    // whatever a reused holder carried, so the grid shows only this report's
                    // imgList.
                    this.layoutManager = GridLayoutManager(context, 3)
                    val imgAdapter = ReportImageAdapter()
                    // The nested RecyclerView survives holder reuse, so the shared decoration is
                    // added only when none is present; adding it on every bind would stack the
                    // gaps.
                    if (itemDecorationCount == 0) {
                        addItemDecoration(itemDecoration)
                    }
                    adapter = imgAdapter
                    imgAdapter.setList(report.imgList)
                    imgAdapter.imageClickListener = { list, index ->
                        subscriber.onImageClick?.invoke(list, index)
                    }
                }
            }

            2 -> {
                //视频封面
                holder.getView<ImageView>(R.id.iv_video_cover).apply {
                    // Statuses 5 and 6 get the default cover.
                    if (report.status in 5..6) {
                        //转码中or转码失败 显示默认封面
                        Glide.with(context).load(R.drawable.video_cover_default)
                            .apply(requestOptions)
                            .into(this)
                    } else {
                        //显示拼接后返回的封面地址
                        Glide.with(context).load(report.videoCoverImg + "/224/124")
                            .thumbnail(Glide.with(context).load(R.drawable.bg_img_loading))
                            .apply(requestOptions)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(this)
                    }
                    //监听
                    this.setOnClickListener {

                        // A non-empty videoPlayUrl is played first. Without one, statuses above 3
                        // play the original video, and statuses of 3 or below do nothing; for
                        // example, status 6 with an empty play url plays report.video.
                        if ((report.videoPlayUrl?.length ?: 0) > 0) {
                            subscriber.onVideoClick?.invoke(Uri.parse(report.videoPlayUrl))
                        } else if (report.status > 3) {
                            //转码中,格式不支持等,直接播放原视频
                            subscriber.onVideoClick?.invoke(Uri.parse(report.video))
                        }
                    }
                }

                // The label is shown only for status 5 or 6, with text matching that status; every
                // other status hides it, which also clears a label left over in a reused holder.
                holder.getView<TextView>(R.id.tv_status).apply {
                    if (report.status != 5 && report.status != 6) {
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                        when (report.status) {
                            5 -> {
                                this.text = "转码中"
                            }

                            6 -> {
                                this.text = "转码失败"
                            }
                        }
                    }
                }
            }
        }

        // Dot and line share one tint: 1 accent, 2 red, 3 yellow. Any other status gets gray.
        when (report.status) {
            1 -> {
                holder.getView<View>(R.id.view_dot)
                    .backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.colorAccent))
                holder.getView<View>(R.id.view_line)
                    .backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.colorAccent))
            }

            2 -> {
                holder.getView<View>(R.id.view_dot)
                    .backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.red))
                holder.getView<View>(R.id.view_line)
                    .backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.red))
            }

            3 -> {
                holder.getView<View>(R.id.view_dot)
                    .backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.yellow))
                holder.getView<View>(R.id.view_line)
                    .backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.yellow))
            }

            else -> {
                holder.getView<View>(R.id.view_dot)
                    .backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.gray_text))
                holder.getView<View>(R.id.view_line)
                    .backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.gray_text))
            }
        }

        // The listener captures this bind's report and subscriber, so a reused holder's button
        // acts on the report that it currently shows.
        holder.getView<ImageButton>(R.id.ib_more).apply {
            this.setOnClickListener { view ->

                if (report.status < 1 || report.status > 3) {
                    // Outside statuses 1 to 3 no menu is shown; only onNoMenu is called.
                    subscriber.onNoMenu?.invoke()
                    return@setOnClickListener
                }

                // A new popup is built on each click. Its two entries depend on status, and the
                // position checks in the item listener rely on their order: position 0 is the
                // first label added, position 1 the second.
                val popupMenu =
                    ListPopupWindow(context).apply {
                        val data = arrayListOf<String>().apply {
                            when (report.status) {
                                1 -> {
                                    add("修改")
                                    add("删除")
                                }

                                2 -> {
                                    add("重编")
                                    add("删除")
                                }

                                3 -> {
                                    add("通过")
                                    add("驳回")
                                }
                            }
                        }
                        setAdapter(PopupListAdapter(context, data))
                        // The width is fixed at dp_108 pixels, and the height wraps the two rows;
                        // the popup is anchored to the tapped button and aligned to its end edge.
                        setContentWidth(
                            context.resources.getDimensionPixelSize(
                                R.dimen.dp_108
                            )
                        )
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        anchorView = view
                        // Modal, so while it is open the popup takes all input, and a touch
                        // outside dismisses it instead of reaching the list.
                        isModal = true
                        setBackgroundDrawable(
                            ContextCompat.getDrawable(context, R.drawable.bg_popup_menu_up)
                        )
                        setDropDownGravity(Gravity.END)
                        // Edit passes the whole report, while delete, approve and reject pass only
                        // its id.
                        setOnItemClickListener { _, _, position, _ ->
                            if (report.status == 1 && position == 0) {
                                //重新编辑
                                subscriber.onEdit?.invoke(report)
                            } else if (report.status == 1 && position == 1) {
                                //删除
                                subscriber.onDelete?.invoke(report.id)
                            } else if (report.status == 2 && position == 0) {
                                //重新编辑
                                subscriber.onEdit?.invoke(report)
                            } else if (report.status == 2 && position == 1) {
                                //删除
                                subscriber.onDelete?.invoke(report.id)
                            } else if (report.status == 3 && position == 0) {
                                //通过
                                subscriber.onPass?.invoke(report.id)
                            } else if (report.status == 3 && position == 1) {
                                //驳回
                                subscriber.onReject?.invoke(report.id)
                            }

                            // The popup closes after any item click, once the matching callback
                            // has run.
                            dismiss()
                        }
                    }

                popupMenu.show()
            }
        }
    }

}
