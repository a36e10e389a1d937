/*
 * Shows a list of image Uris in a RecyclerView, loading each one with Glide into a PinchImageView
 * with a loading thumbnail, a cross-fade and shared request options. setIndexUriList pairs every
 * Uri with its position, so entries keep their original index even after others are removed.
 * Callers read and change that list and the two pending-deletion lists through the getters. The
 * context is captured in onAttachedToRecyclerView, so the adapter must be attached before views
 * are created or bound, and any failed load calls loadFailedCallback.
 */
package com.mirezo.library.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.mirezo.library.R
import com.mirezo.library.widget.PinchImageView

class ReviewImageAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getIndexUriList hands out this same instance, so removals made outside change what the
     * adapter shows and need a matching notify call from the caller.
     */
    private val indexUris: ArrayList<IndexUri> = ArrayList()
    private lateinit var context: Context
    var loadFailedCallback: (() -> Unit)? = null

    /**
     * Nothing in this class adds to this list; it is created on first access and returned as is by
     * getNeedDeleteIndexList.
     */
    private val needDeleteIndexList: ArrayList<Int> by lazy {
        ArrayList()
    }
    /**
     * Like the index list, this is only created and handed out here, through getNeedDeleteUriList.
     */
    private val needDeleteUriList: ArrayList<Uri> by lazy {
        ArrayList()
    }

    fun getNeedDeleteIndexList(): MutableList<Int> = needDeleteIndexList

    fun getNeedDeleteUriList(): MutableList<Uri> = needDeleteUriList

    fun getIndexUriList(): MutableList<IndexUri> = indexUris

    /**
     * Each Uri keeps its position in [uris] as its index, so deletions report original positions.
     */
    fun setIndexUriList(uris: ArrayList<Uri>) {
        indexUris.clear()
        // For [a, b, c] this gives (0,a), (1,b), (2,c); if b is later removed from indexUris, c
        // still reports index 2.
        uris.forEachIndexed { index, uri -> indexUris.add(IndexUri(index, uri)) }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = indexUris.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The inflater and Glide both use this lateinit context, so using an adapter that was
        // never attached throws on first access.
        context = recyclerView.context
        recyclerView.itemAnimator = DefaultItemAnimator()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates ReviewImageViewHolder, so this cast holds for every
        // holder this adapter receives.
        holder as ReviewImageViewHolder
        val uri = indexUris[position]
        // The loading drawable is shown as a thumbnail until the real image is ready.
        Glide.with(context)
            .load(uri.uri)
            .thumbnail(Glide.with(context).load(R.drawable.bg_img_loading).fitCenter())
            .apply(ReviewImageViewHolder.options)
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide go on to show the error drawable set in options.
                    loadFailedCallback?.invoke()
                    return false
                }

                override fun onResourceReady(
                    drawable: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false leaves Glide to put the drawable on the view with the
                    // cross-fade.
                    return false
                }
            })
            .into(holder.itemView.findViewById<PinchImageView>(R.id.iv_review_image))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ReviewImageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_review_image, parent, false))
    }

    class ReviewImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object {
            /**
             * Built once and shared by every bind, these options set the error image and cache
             * only the original source data on disk, not the transformed result.
             */
            val options: RequestOptions by lazy {
                RequestOptions()
                    .error(R.drawable.ic_img_fail)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
            }
        }
    }

    /**
     * index is the Uri's position in the list given to setIndexUriList, not its current adapter
     * position.
     */
    data class IndexUri(val index: Int, val uri: Uri)
}
