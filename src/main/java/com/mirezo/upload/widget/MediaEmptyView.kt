/*
 * Shows a centered, vertical placeholder built from the view_media_empty layout. Its single text
 * line can be replaced through setEmptyInfo, which forwards to the private setInfo.
 */
package com.mirezo.upload.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.mirezo.upload.R
import kotlinx.android.synthetic.main.view_media_empty.view.*

/**
 * 空页面
 */
class MediaEmptyView(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    init {
        // Inflating with this view as root attaches the layout's children directly to it, so
        // tv_empty_info can be used as soon as init finishes.
        LayoutInflater.from(context).inflate(R.layout.view_media_empty, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    private fun setInfo(info: String) {
        tv_empty_info.text = info
    }

    fun setEmptyInfo(info: String) {
        setInfo(info)
    }
}
