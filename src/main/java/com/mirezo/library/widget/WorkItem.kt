/*
 * A compound tile built from item_work, with an image button, a name label and a "new" badge. Its
 * values come from the XML attributes name, icon, iconBackground and isNew. Clicks on the inner
 * button are sent on as clicks on the tile itself. After construction, only the badge can be
 * changed, through setNew.
 */
package com.mirezo.library.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.mirezo.library.R

class WorkItem(context: Context, attributeSet: AttributeSet?) : ConstraintLayout(context,attributeSet) {

    private var name = ""
    private var iconBackground:Drawable? = null
    private var icon:Drawable? = null
    private var isNew:Boolean = false
    init {
        // The layout must be inflated first because every setter looks up views.
        LayoutInflater.from(context).inflate(R.layout.item_work,this)
        // Without attributes, the fields keep their defaults: an empty name, no drawables and a
        // hidden badge.
        attributeSet?.run {
            val typeArray = context.obtainStyledAttributes(this, R.styleable.WorkItem)
            setName(typeArray.getString(R.styleable.WorkItem_android_name)?:"")
            // If the attribute is missing, getDrawable gives null, and the setter then clears the
            // button's background from the layout.
            setIconBackground(typeArray.getDrawable(R.styleable.WorkItem_iconBackground))
            setIcon(typeArray.getDrawable(R.styleable.WorkItem_android_icon))
            setNew(typeArray.getBoolean(R.styleable.WorkItem_isNew,false))
            // The typed array is recycled once all four values have been read.
            typeArray.recycle()
        }
        // This repeats what the setters already applied. The let blocks skip nulls, so without
        // attributes the layout's own drawables stay.
        findViewById<TextView>(R.id.tv_item_name).text = name

        iconBackground?.let {
            findViewById<ImageButton>(R.id.ib_item).background = it
        }

        icon?.let {
            findViewById<ImageButton>(R.id.ib_item).setImageDrawable(it)
        }
        // INVISIBLE keeps the badge's space in the layout.
        findViewById<ImageView>(R.id.iv_new).visibility = if (isNew) View.VISIBLE else View.INVISIBLE
        findViewById<ImageButton>(R.id.ib_item).setOnClickListener {
            // Runs any click listener set on the tile, so callers need one listener on WorkItem.
            this.callOnClick()
        }
    }

    private fun setName(str:String){
        name = str
        findViewById<TextView>(R.id.tv_item_name).text = name
    }

    private fun setIconBackground(drawable: Drawable?){
        iconBackground = drawable
        findViewById<ImageButton>(R.id.ib_item).background = iconBackground
    }

    private fun setIcon(drawable: Drawable?){
        icon = drawable
        findViewById<ImageButton>(R.id.ib_item).setImageDrawable(icon)
    }

    fun setNew(isNewItem:Boolean){
        isNew = isNewItem
        findViewById<ImageView>(R.id.iv_new).visibility = if (isNew) View.VISIBLE else View.INVISIBLE
    }
}
