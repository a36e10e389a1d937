/*
 * Binds a list of media items into editable rows, each with a cover thumbnail, a title field, a
 * remarks field and a category radio group. The adapter takes its context from the RecyclerView it
 * is attached to, so attachment must come before rows are created or bound, and mediaEditInfoData
 * must be set before the list asks for its count. On every bind, old text watchers and the check
 * listener are removed first, the row is filled from its MediaEditInfo, and then new listeners
 * write edits straight back into that object. Row events go out through an ItemSubscriber that
 * itemSubscriberCallback configures for each bind.
 */
package com.mirezo.upload.adapter

import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.mirezo.library.widget.InnerScrollEditText
import com.mirezo.library.widget.MultiLineRadioGroup
import com.mirezo.upload.R
import com.mirezo.upload.net.response.MediaCategory
import com.mirezo.upload.net.response.MediaEditInfo

import java.lang.ref.WeakReference

internal class MediaEditAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list; each row edits its element in place, so callers read the results from these
     * same objects.
     */
    lateinit var mediaEditInfoData: MutableList<MediaEditInfo>
    var recyclerViewRef: WeakReference<RecyclerView>? = null
    /**
     * Run on a new ItemSubscriber at each bind to install that row's listeners; when it is null,
     * row events go nowhere.
     */
    var itemSubscriberCallback: ((ItemSubscriber.() -> Unit))? = null
    /**
     * Category lists per media type; these also fix how many radio buttons each group is grown to.
     */
    var mediaCategory: MediaCategory? = null
    lateinit var context: Context
    /**
     * Lazy, so context (set on attach) is read only when the first image loads: it falls back to a
     * default cover on error, crops and rounds corners by dp_6, and disk-caches the source data.
     */
    private val options by lazy {
        RequestOptions()
            .error(R.drawable.video_cover_default)
            .transform(CenterCrop(), RoundedCorners(context.resources.getDimensionPixelSize(R.dimen.dp_6)))
            .diskCacheStrategy(DiskCacheStrategy.DATA)
    }

    /**
     * Largest of the audio, video and image category counts, e.g. 3, 5 and 2 give 5; it is 0 when
     * no categories are set.
     */
    fun getMaxCategorySize(): Int {
        mediaCategory?.let {
            return maxOf(maxOf(it.audio.size, it.video.size), it.image.size)
        } ?: return 0
    }

    /**
     * Grows or shrinks the group's buttons, then labels them from the category list for mssType (1
     * video, 2 audio, 3 image; any other value shows none).
     */
    fun updateCategoryButtons(mssType: Int, rgCategory: MultiLineRadioGroup) {
        if (rgCategory.childCount != getMaxCategorySize()) {
            // The count is taken against childCount - 1: with 3 children and a maximum of 5 the
            // difference is 3, so 3 buttons are added; with 7 children it is -1, so one is
            // removed.
            val difference = getMaxCategorySize() - (rgCategory.childCount - 1)
            if (difference == 0) {
            } else if (difference > 0) {
                // Each new button is styled as a chip with no radio circle, and it gets a
                // generated id because the radio group tracks its checked button by view id.
                repeat(difference) {
                    val radioButton = RadioButton(context)
                    val params = RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        context.resources.getDimensionPixelSize(R.dimen.dp_25)
                    )
                    params.marginStart = context.resources.getDimensionPixelSize(R.dimen.dp_4)
                    params.marginEnd = context.resources.getDimensionPixelSize(R.dimen.dp_4)
                    radioButton.layoutParams = params
                    radioButton.background =
                        ContextCompat.getDrawable(context, R.drawable.bg_uploader_category_radio)
                    radioButton.setButtonDrawable(null)
                    radioButton.gravity = Gravity.CENTER
                    // TextView applies filters in setText too, so category names longer than 12
                    // characters show truncated.
                    radioButton.filters =
                        arrayOf<InputFilter>(InputFilter.LengthFilter(12))
                    radioButton.setPadding(
                        context.resources.getDimensionPixelSize(R.dimen.dp_8),
                        0,
                        context.resources.getDimensionPixelSize(R.dimen.dp_8),
                        0
                    )
                    radioButton.setTextColor(
                        ContextCompat.getColorStateList(
                            context,
                            R.color.color_uploader_category_radio
                        )
                    )
                    radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    radioButton.id = View.generateViewId()
                    radioButton.isChecked = false
                    rgCategory.addView(radioButton)
                }
            } else if (difference < 0) {
                // 如果差值为负数，移除多余的RadioButton
                rgCategory.removeViews(
                    0, -difference
                )
            }
        }
        val items = when (mssType) {
            1 -> mediaCategory?.video ?: mutableListOf()
            2 -> mediaCategory?.audio ?: mutableListOf()
            3 -> mediaCategory?.image ?: mutableListOf()
            else -> mutableListOf()
        }
        // Buttons beyond the list are hidden, not removed; shown ones carry the category id as
        // their tag, so the bind can find the saved choice and the check listener can read it
        // back.
        for (i in 0 until rgCategory.childCount) {
            val childView = rgCategory.getChildAt(i) as RadioButton?
            val item = items.getOrNull(i)
            if (item == null) {
                childView?.visibility = View.GONE
            } else {
                childView?.visibility = View.VISIBLE
                childView?.tag = item.id
                childView?.text = item.cateName
            }
        }
    }

    /**
     * Per-bind set of optional row callbacks; any callback left null makes that event a no-op.
     */
    class ItemSubscriber {
        var onCoverClickListener: ((Int, Uri) -> Unit)? = null
        var onAddCategoryListener: ((Int, Int) -> Unit)? = null
        var onDeleteListener: ((MediaEditInfo, Int) -> Unit)? = null
        var onLimitReachedListener: ((String) -> Unit)? = null
    }

    /**
     * Reads TextView's private watcher list by reflection and empties it, because recycled rows
     * would otherwise keep watchers that write into the item they were bound to before. If
     * reflection fails, the error is printed and the row keeps its old watchers.
     */
    fun clearTextListeners(editText: EditText) {
        try {
            val field = TextView::class.java.getDeclaredField("mListeners")
            field.isAccessible = true
            val listeners = field.get(editText)
            if (listeners != null && listeners is ArrayList<*>) {
                listeners.clear()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal class MediaEditViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return mediaEditInfoData.size
    }

    /**
     * The only place context is assigned; onCreateViewHolder, the image options and new radio
     * buttons all read it.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerViewRef = WeakReference(recyclerView)
        context = recyclerView.context
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.apply {
            // Watchers are cleared before the setText calls below, or the new text would be
            // written into the previous item's title and remarks.
            findViewById<InnerScrollEditText>(R.id.et_media_title).also { clearTextListeners(it) }
            findViewById<EditText>(R.id.et_media_remarks).also { clearTextListeners(it) }
            val info = mediaEditInfoData[position]

            findViewById<ImageView>(R.id.iv_play).visibility =
                if (info.mssType == 1) View.VISIBLE else View.INVISIBLE
            findViewById<InnerScrollEditText>(R.id.et_media_title).setText(info.title)
            findViewById<EditText>(R.id.et_media_remarks).setText(info.remarks)

            Glide.with(context)
                .load(info.uri)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(findViewById<ImageView>(R.id.iv_video_cover))

            // Detached before the buttons are relabelled and checked, so these programmatic
            // changes don't overwrite info.categoryId.
            findViewById<MultiLineRadioGroup>(R.id.rg_category).setOnCheckedChangeListener(null)
            updateCategoryButtons(info.mssType, findViewById(R.id.rg_category))
            // Matched by tag; if the saved id isn't among this type's categories, the group is
            // left with nothing checked.
            val checkedBtn =
                findViewById<MultiLineRadioGroup>(R.id.rg_category).findViewWithTag<RadioButton>(
                    info.categoryId
                )
            if (checkedBtn != null) {
                checkedBtn.isChecked = true
            } else {
                findViewById<MultiLineRadioGroup>(R.id.rg_category).clearCheck()
            }

            // A new subscriber for each bind, so the listeners set below close over this row's
            // info.
            val itemSubscriber = ItemSubscriber()
            itemSubscriberCallback?.invoke(itemSubscriber)

            findViewById<ImageView>(R.id.iv_video_cover).setOnClickListener {
                itemSubscriber.onCoverClickListener?.invoke(info.mssType, info.uri)
            }

            findViewById<InnerScrollEditText>(R.id.et_media_title).addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                    // The length the text will have, e.g. typing one character into 49 gives 50
                    // and reports the limit. This only reports; it doesn't block input.
                    if ((s?.length ?: 0) - count + after >= 50) {
                        itemSubscriber.onLimitReachedListener?.invoke("已到达输入上限")
                    }
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Every edit is copied into info at once, so the list always holds the current
                // text.
                override fun afterTextChanged(s: Editable?) {
                    info.title = s?.toString() ?: ""
                }
            })
            findViewById<EditText>(R.id.et_media_remarks).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                    // Same check as the title, with a 150-character threshold.
                    if ((s?.length ?: 0) - count + after >= 150) {
                        itemSubscriber.onLimitReachedListener?.invoke("已到达输入上限")
                    }
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    info.remarks = s?.toString() ?: ""
                }
            })
            // Set last, after the initial check, so only later changes reach info.categoryId; the
            // tag read here is the category id set in updateCategoryButtons.
            findViewById<MultiLineRadioGroup>(R.id.rg_category).setOnCheckedChangeListener { group, checkedId ->
                val checkedRadioButton = group.findViewById<RadioButton>(checkedId)
                info.categoryId = checkedRadioButton.tag as Int
            }
            findViewById<TextView>(R.id.tv_add_category).setOnClickListener {
                // The holder's position now, not the one captured at this bind, which goes stale
                // once an earlier row is removed.
                itemSubscriber.onAddCategoryListener?.invoke(info.mssType, holder.adapterPosition)
            }
            // adapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed, so
            // a quick second tap can pass -1.
            findViewById<ImageButton>(R.id.ib_delete).setOnClickListener {
                itemSubscriber.onDeleteListener?.invoke(info, holder.adapterPosition)
            }
        }
    }

    /**
     * Rows are inflated with the attached RecyclerView's context rather than the parent's.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MediaEditViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_media_info_edit, parent, false
            )
        )
    }
}
