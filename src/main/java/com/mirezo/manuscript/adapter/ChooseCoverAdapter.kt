/*
 * Shows up to three chosen cover images as rounded, center-cropped thumbnails, plus an add tile
 * while fewer than three are chosen. getItemViewType picks the holder built in onCreateViewHolder,
 * and onBindViewHolder either loads the image or wires the add click. Clicks go to a fresh
 * EditCoverSubscriber that subscriberCallback fills in on every bind. The Context is captured when
 * the adapter is attached to a RecyclerView, which must happen before inflating, binding or
 * building the options.
 */
package com.mirezo.manuscript.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.mirezo.manuscript.R
import com.mirezo.manuscript.subscriber.EditCoverSubscriber

class ChooseCoverAdapter(val uriList: MutableList<Uri>) :
    RecyclerView.Adapter<ViewHolder>() {

    class ChooseViewHolder(itemView: View) : ViewHolder(itemView) {
        val addView: View = itemView.findViewById(R.id.view_add_cover)
    }

    class CoverViewHolder(itemView: View) : ViewHolder(itemView) {
        val coverImage: ImageView = itemView.findViewById(R.id.iv_item_cover)
    }

    /**
     * Set in onAttachedToRecyclerView; reading it earlier throws because it is lateinit.
     */
    private lateinit var context: Context
    var subscriberCallback: ((EditCoverSubscriber) -> Unit)? = null
    /**
     * Built lazily on the first cover bind, after context is set: failed loads show ic_img_fail,
     * images are center-cropped and then rounded by dp_4, and source data is cached on disk.
     */
    private val options by lazy {
        RequestOptions()
            .error(R.drawable.ic_img_fail)
            .transform(
                CenterCrop(),
                RoundedCorners(
                    context.resources.getDimensionPixelSize(R.dimen.dp_4)
                )
            )
            .diskCacheStrategy(DiskCacheStrategy.DATA)
    }

    // At most three covers; an add item follows them while fewer are chosen
    override fun getItemCount() = if (uriList.size < 3) uriList.size + 1 else 3

    /**
     * Type 0 is the add tile in the slot after the last uri, e.g. with two uris positions 0 and 1
     * are covers and 2 is the add tile; with three or more every position is a cover.
     */
    override fun getItemViewType(position: Int) =
        if (uriList.size < 3 && position == uriList.size) {
            0
        } else 1

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        context = recyclerView.context
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With no subscriberCallback the handlers stay null, so clicks do nothing.
        val subscriber = EditCoverSubscriber()
            .apply {
                subscriberCallback?.invoke(this)
            }
        when (holder) {
            is ChooseViewHolder -> {
                holder.addView.setOnClickListener {
                    subscriber.onAddClick?.invoke()
                }
            }
            is CoverViewHolder -> {
                Glide.with(context)
                    .load(uriList[position])
                    .thumbnail(
                        Glide.with(context).load(R.drawable.bg_img_loading)
                    )
                    .apply(options)
                    .into(holder.coverImage)

                holder.coverImage.setOnClickListener {
                    // Reports the position this holder was bound at.
                    subscriber.onPositionSelected?.invoke(position)
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_add_cover, parent, false)
                ChooseViewHolder(view)
            }

            1 -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_cover_image, parent, false)
                CoverViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_add_cover, parent, false)
                ChooseViewHolder(view)
            }
        }

    }
}
