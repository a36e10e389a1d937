/*
 * Shows a message for empty content in a vertical, centred LinearLayout built from the view_empty
 * layout. When the view comes from XML, the message is taken from android:text, falling back to
 * the current_is_empty string resource. setEmptyInfo replaces it later.
 */
package com.mirezo.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mirezo.library.R

/**
 * <pre>
 * @ClassName:           EmptyView
 * @Description:        封装应对数据为空的效果
 * </pre>
 */

class EmptyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private fun setInfo(info: String) {
        findViewById<TextView>(R.id.tv_empty_info).text = info
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_empty, this)
        attrs?.let {
            // Reading happens after inflation because setInfo needs tv_empty_info to exist. When
            // attrs is null, the layout's own text is kept.
            val t = context.obtainStyledAttributes(attrs, R.styleable.EmptyView)
            setInfo(
                t.getString(R.styleable.EmptyView_android_text)
                    ?: context.getString(R.string.current_is_empty)
            )
            // The TypedArray is recycled once the string has been read.
            t.recycle()
        }
        //设置布局方向
        orientation = VERTICAL

        //设置居中
        gravity = Gravity.CENTER
    }

    fun setEmptyInfo(info: String) {
        setInfo(info)
    }
}
