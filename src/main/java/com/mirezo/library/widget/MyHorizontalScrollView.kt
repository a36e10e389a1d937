/*
 * Keeps the parent from intercepting touches while the user drags this view sideways. On down, the
 * parent is blocked. The first move decides the direction, and the block stays on only for
 * horizontal drags. Up or cancel releases the parent and resets the flag.
 */
package com.mirezo.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import kotlin.math.abs

/**
 * Description :水平方向拖动时阻止父容器拦截触摸事件
 */
class MyHorizontalScrollView : HorizontalScrollView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context,attributeSet,defStyle)
    /** 按下时的坐标 */
    var downX = 0f
    var downY = 0f
    /** 是否为水平拖动 */
    var drag = false

    /**
     * The parent flags are adjusted first, and then every event still goes to the base scroll
     * view.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!drag) {
                    // Example: down at (100,100) and a move to (130,110) gives 30 > 10, so drag is
                    // true until up or cancel. A move to (105,140) leaves it false, so the parent
                    // can take a vertical scroll.
                    drag = abs(downX - ev.x) > abs(downY - ev.y)
                }
                parent.requestDisallowInterceptTouchEvent(drag)
            }
            MotionEvent.ACTION_UP->{
                parent.requestDisallowInterceptTouchEvent(false)
                drag = false
            }
            MotionEvent.ACTION_CANCEL->{
                parent.requestDisallowInterceptTouchEvent(false)
                drag = false
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
