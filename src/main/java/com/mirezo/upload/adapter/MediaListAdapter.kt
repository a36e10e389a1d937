/*
 * Binds MediaRecord items to list rows with load-more support, showing a Glide-loaded cover, the
 * upload time, a transcoding label and a display name. A row click gives onItemClickListener the
 * record's mssType and a Uri, but only for types 1 and 3; other types ignore the click.
 */
package com.mirezo.upload.adapter

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.formatTimeAgo
import com.mirezo.upload.R
import com.mirezo.upload.net.response.MediaRecord

class MediaListAdapter : BaseQuickAdapter<MediaRecord, BaseViewHolder>(R.layout.item_media_list), LoadMoreModule {

    companion object {
        const val DEFAULT_POSITION = 0
    }

    var onItemClickListener: ((Int, Uri) -> Unit)? = null

    /**
     * Built on first bind and shared by every row, reading context for the corner radius. DATA
     * keeps the fetched source on disk rather than the transformed thumbnail.
     */
    private val requestOptions by lazy {
        RequestOptions()
                .placeholder(R.drawable.video_cover_default)
                .error(R.drawable.video_cover_default)
                .transform(CenterCrop(), RoundedCorners(context.resources.getDimensionPixelSize(R.dimen.dp_4)))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
    }

    override fun convert(holder: BaseViewHolder, item: MediaRecord) {
        // Type 3 loads the cover URL unchanged. Any other type with a cover appends "/120/120", so
        // "abc" becomes "abc/120/120". A blank cover shows the default drawable.
        val requestBuilder = when {
            item.mssType == 3 -> Glide.with(context).load(item.videoCoverImg)
            item.videoCoverImg.isNotBlank() -> Glide.with(context).load(item.videoCoverImg + "/120/120")
            else -> Glide.with(context).load(R.drawable.video_cover_default)
        }
        requestBuilder
                .apply(requestOptions)
                .into(holder.getView<ImageView>(R.id.iv_video_cover))
        // Set on each bind so that a recycled row acts on its current item.
        holder.itemView.setOnClickListener {
            when (item.mssType) {
                1 -> {
                    // Type 1 opens videoPlayUrl and falls back to videoUrl only when the play URL
                    // is blank; type 3 passes the cover URL itself.
                    if (item.videoPlayUrl.isBlank()) {
                        onItemClickListener?.invoke(1, Uri.parse(item.videoUrl))
                    } else {
                        onItemClickListener?.invoke(1, Uri.parse(item.videoPlayUrl))
                    }
                }
                3 -> {
                    onItemClickListener?.invoke(3, Uri.parse(item.videoCoverImg))
                }
            }
        }

        // uploadTime is multiplied by 1000 before formatting, so 1700 becomes 1700000.
        holder.setText(R.id.tv_upload_time, formatTimeAgo(item.uploadTime * 1000))

        // Only non-image rows can show a transcoding label. Every other case sets empty text, so a
        // reused row drops a label left from an earlier item.
        when {
            item.mssType == 3 -> {
                holder.setText(R.id.tv_info, "")
            }
            else -> {
                when (item.status) {
                    2 -> holder.setText(R.id.tv_info, "转码中")
                    3 -> holder.setText(R.id.tv_info, "转码失败")
                    else -> {
                        holder.setText(R.id.tv_info, "")
                    }
                }
            }
        }

        // Titles starting with "sr" are cut at the first dot and split on "_", and only a split
        // into exactly four parts is rebuilt. For example, "sr_2_a_clip.mp4" gives the "单兵-"
        // prefix, "媒资回传-", the type label, the user name and "-clip". Other titles are shown
        // unchanged. The rebuild requires UserInfoHolder.userInfo to be set.
        val fileName = if (item.title.startsWith("sr")) {
            var tempName = item.title
            if (tempName.indexOf(".") != -1) {
                val dotIndex = tempName.indexOf(".")
                tempName = tempName.substring(0, dotIndex)
            }
            val fileInfoList = tempName.split("_")
            if (fileInfoList.size == 4) {
                val type = when (item.mssType) {
                    1 -> "视频-"
                    2 -> "音频-"
                    3 -> "图片-"
                    else -> ""
                }
                "单兵-" +
                        (if (fileInfoList[1] == "1") {
                            "图文直播-"
                        } else if (fileInfoList[1] == "2") {
                            "媒资回传-"
                        } else {
                            ""
                        }) +
                        type +
                        (UserInfoHolder.userInfo!!.info.name + "-") +
                        fileInfoList[3]
            } else item.title
        } else item.title
        holder.setText(R.id.tv_file_name, fileName)
    }
}
