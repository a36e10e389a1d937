/*
 * Keeps ancestors from intercepting touches for as long as a gesture lasts, re-requesting this on
 * every intercepted event except ACTION_UP, where interception is allowed again. Interception for
 * this layout itself is left to FrameLayout's default.
 */
package com.mirezo.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * <pre>
 * @ClassName:           MapViewGroup
 * @Description:        除抬起事件外阻止父布局拦截触摸事件
 * </pre>
 */

class MapViewGroup(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP) {
            parent.requestDisallowInterceptTouchEvent(false)
        } else {
            parent.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }
}
