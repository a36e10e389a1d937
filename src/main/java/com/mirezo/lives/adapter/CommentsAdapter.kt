/*
 * Shows live comments in a list, choosing the row layout from each comment's itemType. Text
 * comments get the sender nickname tinted with the content appended after it. Image comments show
 * the nickname next to an image loaded from the content field.
 */
package com.mirezo.lives.adapter

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ColorUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.lives.R
import com.mirezo.lives.net.response.Comment

class CommentsAdapter : BaseMultiItemQuickAdapter<Comment, BaseViewHolder>() {

    init {
        // 1: text comment, 5: image comment
        addItemType(1, R.layout.item_comments_text)
        addItemType(5, R.layout.item_comments_image)
    }

    override fun convert(holder: BaseViewHolder, item: Comment) {
        when (item.itemType) {
            1 -> {
                val textView = holder.getView<TextView>(R.id.tv_comment)
                // The span covers the nickname plus the separator, so only that prefix is
                // coloured; append then adds the content after it without the span.
                val userName =
                    SpannableString(item.userNick + " : ")
                val userNameColor =
                    ForegroundColorSpan(ColorUtils.string2Int("#FFDE8D"))
                userName.setSpan(
                    userNameColor,
                    0,
                    userName.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                textView.text = userName
                textView.append(item.filterContent)

            }
            5 -> {
                holder.setText(R.id.tv_nick_name, item.userNick + " : ")
                // For image comments filterContent holds the image source handed to Glide, not
                // text to display.
                Glide.with(context)
                    .load(item.filterContent)
                    .into(holder.getView<ImageView>(R.id.iv_image))
            }
        }
    }
}
