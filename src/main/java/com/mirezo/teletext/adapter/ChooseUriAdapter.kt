/*
 * Binds a mixed list of chosen media into three row kinds: an add tile (type 0), a photo (type 1)
 * and a video cover (type 2). Each entity's item type selects its layout through the registrations
 * in init. Every bind builds a fresh ChooseSubscriber from subscriberInitializer, so the hosting
 * screen supplies its callbacks once and each click is routed back to it. Photos and covers load
 * through Glide with one shared, lazily created set of request options.
 */
package com.mirezo.teletext.adapter

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.teletext.R
import com.mirezo.teletext.subscriber.ChooseItemEntity
import com.mirezo.teletext.subscriber.ChooseSubscriber

class ChooseUriAdapter :
    BaseMultiItemQuickAdapter<ChooseItemEntity, BaseViewHolder>() {

    companion object {
        const val itemTypeAddPhoto = 0
    }

    /**
     * Run against a new ChooseSubscriber on every bind to attach the host's callbacks; when it is
     * null, an empty block is applied instead.
     */
    var subscriberInitializer: ((ChooseSubscriber) -> Unit)? = null

    init {
        addItemType(itemTypeAddPhoto, R.layout.item_add_photo_dp54)
        addItemType(1, R.layout.item_photo_dp54)
        addItemType(2, R.layout.item_video)

    }

    //圆角
    val requestOptions by lazy {
        // Created lazily so that context is first read during a bind rather than at construction;
        // the corner radius is the dp_4 dimension in pixels.
        RequestOptions().error(R.drawable.ic_img_fail).centerCrop()
            .transform(
                CenterCrop(), RoundedCorners(
                    context.resources.getDimensionPixelSize(R.dimen.dp_4)
                )
            ).diskCacheStrategy(DiskCacheStrategy.DATA)
    }

    override fun convert(holder: BaseViewHolder, item: ChooseItemEntity) {
        val chooseItemEntity = item
        val subscriber = ChooseSubscriber().apply(subscriberInitializer ?: {})
        when (holder.itemViewType) {
            itemTypeAddPhoto -> {
                holder.getView<View>(R.id.view_add_photo).setOnClickListener {
                    subscriber.onAddClick?.invoke()
                }
            }

            1 -> {
                holder.getView<ImageView>(R.id.iv_photo).apply {
                    this.setOnClickListener {
                        // Collects the uri of every item in the adapter, skipping items whose uri
                        // is null, and passes that list with this item's position in the data
                        // list.
                        val list = arrayListOf<Uri>().apply {
                            data.forEach {
                                it.uri?.let { it1 -> this.add(it1) }
                            }
                        }
                        subscriber.onImageClick?.invoke(
                            list,
                            getItemPosition(chooseItemEntity)
                        )
                    }
                    // The loading drawable shows as a thumbnail until the photo arrives, which
                    // then cross-fades in; a failed load shows the error drawable from
                    // requestOptions.
                    Glide.with(context).load(chooseItemEntity.uri)
                        .thumbnail(Glide.with(context).load(R.drawable.bg_img_loading))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(this)
                }
            }

            2 -> {
                holder.getView<ImageView>(R.id.iv_video_cover).apply {
                    this.setOnClickListener {
                        chooseItemEntity.uri?.let { it1 -> subscriber.onVideoClick?.invoke(it1) }
                    }

                    // A non-empty text is loaded instead of the uri; only when text is empty does
                    // Glide receive the uri.
                    Glide.with(context).asDrawable()
                        .load(if (chooseItemEntity.text.isEmpty()) chooseItemEntity.uri else chooseItemEntity.text)

                        .thumbnail(Glide.with(context).load(R.drawable.bg_img_loading))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(this)

                    // The progress label is hidden on every bind, so a reused holder never keeps
                    // it visible.
                    holder.getView<TextView>(R.id.tv_progress).visibility = View.GONE
                }
            }
        }
    }

}
