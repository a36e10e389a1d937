/*
 * Lets a multi-line edit text scroll its own content vertically inside scrolling or refreshing
 * parents. With more than two lines, a touch down immediately blocks ancestor interception. The
 * first move where vertical travel beats horizontal keeps it blocked, and until then each move
 * releases it again. Up and cancel always release it and reset dragging.
 */
package com.mirezo.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import kotlin.math.abs

/**
 * <pre>
 * @ClassName:           InnerScrollEditText
 * @Description:        嵌套刷新、滚动控件解决滚动冲突问题
 * </pre>
 */

class InnerScrollEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private var downX = 0f
    private var downY = 0f

    private var dragging = false

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (lineCount <= 2){
            // Text of two lines or fewer is not expected to scroll, so events pass through
            // untouched.
            return super.dispatchTouchEvent(event)
        }

        when(event?.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                parent.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    // No slop is applied: any move with strictly greater vertical than horizontal
                    // distance counts. Once set, dragging stays true until up or cancel.
                    dragging = abs(downY - event.y) > abs(downX -event.x)
                }
                parent.requestDisallowInterceptTouchEvent(dragging)
            }

            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
                dragging = false
            }

            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                dragging = false
            }
            else -> {

            }
        }
        return super.dispatchTouchEvent(event)
    }
}
