/*
 * Counts the active pointers while touches pass through onInterceptTouchEvent. Once two or more
 * are down, it asks the parent not to intercept, so pinch gestures reach this layout.
 */
package com.mirezo.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Description :多指触控时阻止父容器拦截事件
 */
class PinchViewGroup constructor(context: Context, attr: AttributeSet?) : FrameLayout(context, attr) {
    private var pointerCount = 0

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // 在方法调用之前先记录触点数，在调用之后检测一下
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                pointerCount = 1
            }
            MotionEvent.ACTION_UP -> {
                pointerCount = 0
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                pointerCount++
            }
            MotionEvent.ACTION_POINTER_UP -> {
                pointerCount--
            }
        }

        // Example: DOWN gives 1 and POINTER_DOWN gives 2, so the request is sent. Interception
        // itself is still decided by FrameLayout.
        if (pointerCount >= 2) {
            // 当监测到大于或等于2个触点时，阻止父容器拦截事件
            parent.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

}
