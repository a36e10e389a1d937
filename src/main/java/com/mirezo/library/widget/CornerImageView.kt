/*
 * Clips the image drawn by AppCompatImageView to a rounded rectangle whose corner radius comes
 * from the cornerRadius attribute and whose bounds follow the view size.
 */
package com.mirezo.library.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.mirezo.library.R

class CornerImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * 圆角半径
     */
    var radius = 0
        /**
         * Rebuilding the path on every assignment keeps the clip matched to both the radius and
         * roundRect.
         */
        private set(value) {
            field = value
            path.reset()
            path.addRoundRect(roundRect, value.toFloat(), value.toFloat(), Path.Direction.CW)
            invalidate()
        }

    /**
     * Follows the view's size; see onSizeChanged.
     */
    private val roundRect by lazy {
        RectF(0f, 0f, width.toFloat(), height.toFloat())
    }

    private val path by lazy {
        val path = Path()
        path.addRoundRect(roundRect, radius.toFloat(), radius.toFloat(), Path.Direction.CW)
        path
    }

    init {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.CornerImageView)
            radius = typedArray.getDimensionPixelOffset(R.styleable.CornerImageView_cornerRadius, 0)
            typedArray.recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        roundRect.set(0f, 0f, w.toFloat(), h.toFloat())
        // The self-assignment reruns the setter so the path is rebuilt from the resized rect; a
        // path built during init would still use a 0 by 0 rect.
        radius = radius
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.save()
        // Clipping before super.onDraw confines the image to the rounded path.
        canvas?.clipPath(path)
        super.onDraw(canvas)
        canvas?.restore()
    }
}
