/*
 * Makes a square view by passing the width spec as both measure specs, so the height follows the
 * width the parent allows.
 */
package com.mirezo.library.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** 正方形ImageView */
class SquareImageView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? , defStyleAttr:Int = 0):AppCompatImageView(context,attributeSet,defStyleAttr){

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
