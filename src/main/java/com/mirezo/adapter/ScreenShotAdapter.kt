/*
 * Shows picked photo Uris in a grid followed by one add tile, with at most maxCount tiles in
 * total. getItemViewType marks position photoPaths.size as the add tile (type 1) and every other
 * position as a photo (type 2). getItemCount drops the tile once the photos fill maxCount. Photos
 * load through Glide with shared options. The add tile calls onAddClick, and a photo's close
 * button calls onPhotoClick with its index. photoPaths is read on every count and bind, so changes
 * to it appear only after the adapter is notified.
 */
package com.mirezo.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.mirezo.R

@SuppressLint("CheckResult")
class ScreenShotAdapter(private val context: Context, private val photoPaths: ArrayList<Uri>, private var maxCount: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * One options object is shared by every instance: center-cropped images, a placeholder while
     * loading, an error drawable on failure, and a disk cache of the decoded, transformed
     * resource.
     */
    companion object {

        /**
         * glide 属性配置
         **/
        val requestOptions = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.bg_img_loading)
            .error(R.drawable.ic_img_fail)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
    }

    // 添加图片按键点击
    var onAddClick: (() -> Unit)? = null

    // 图片关闭按键点击
    var onPhotoClick: ((index: Int) -> Unit)? = null

    /**
     * Counts the photos plus the add tile, capped at maxCount; for example, maxCount 3 with 2
     * photos gives 3 rows ending in the add tile, and 3 photos give 3 photo rows and no tile.
     */
    override fun getItemCount(): Int {
        return if (photoPaths.size + 1 <= maxCount) photoPaths.size + 1 else maxCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> ScreenShotViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_photo_can_delete, parent, false)
            )
            else -> AddPhotoViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_add_photo_dp72, parent, false)
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            photoPaths.size -> 1
            else -> 2
        }
    }


    /**
     * Dispatches on the same type that onCreateViewHolder used, so each cast matches the holder
     * created for that position's type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            1 -> {
                (holder as AddPhotoViewHolder).addPhotoView.setOnClickListener {
                    onAddClick?.invoke()
                }
            }
            2 -> {
                (holder as ScreenShotViewHolder).also { screenShotViewHolder ->
                    Glide.with(context)
                        .load(photoPaths[position])
                        .apply(requestOptions)
                        .into(screenShotViewHolder.photo)

                    screenShotViewHolder.closeButton.setOnClickListener {
                        // position is the photo's index in photoPaths because the add tile always
                        // comes after the photos.
                        onPhotoClick?.invoke(position)
                    }
                }
            }
        }
    }

    class ScreenShotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photo: ImageView = itemView.findViewById(R.id.iv_photo)
        val closeButton: ImageView = itemView.findViewById(R.id.iv_close)
    }

    class AddPhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val addPhotoView: View = itemView.findViewById(R.id.view_add_photo)
    }
}
