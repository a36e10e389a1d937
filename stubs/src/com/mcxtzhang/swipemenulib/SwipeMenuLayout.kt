/*
 * Rows open and close by snapping straight to a position and ignore the attributes in attrs,
 * whereas the library animates the scroll, reads its swipe and iOS settings from the layout
 * attributes, and closes a row left open when another is touched.
 */
package com.mcxtzhang.swipemenulib

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Stand-in for SwipeMenuLayout (com.mcxtzhang:SwipeDelMenuLayout), which no registry serves: a row
 * whose first child is the content and whose other children are a menu beside it, shown by
 * swiping the row sideways (left by default) and hidden by swiping back.
 */
open class SwipeMenuLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    /** iOS-style rows block other touches while open; this stand-in never blocks. */
    var isIos = true
    /** The menu sits right of the content and opens by swiping left; false puts it on the left. */
    var isLeftSwipe = true
    private var swipeEnable = true
    private var menuWidth = 0
    private var downX = 0f
    private var lastX = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun setSwipeEnable(swipeEnable: Boolean) {
        this.swipeEnable = swipeEnable
    }

    private val openScrollX get() = if (isLeftSwipe) menuWidth else -menuWidth

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0
        menuWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            if (i == 0) height = child.measuredHeight else menuWidth += child.measuredWidth
        }
        setMeasuredDimension(
            resolveSize(getChildAt(0)?.measuredWidth ?: 0, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var right = measuredWidth
        var left = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            when {
                i == 0 -> child.layout(0, 0, child.measuredWidth, child.measuredHeight)
                isLeftSwipe -> {
                    child.layout(right, 0, right + child.measuredWidth, child.measuredHeight)
                    right += child.measuredWidth
                }
                else -> {
                    child.layout(left - child.measuredWidth, 0, left, child.measuredHeight)
                    left -= child.measuredWidth
                }
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                lastX = ev.x
            }
            MotionEvent.ACTION_MOVE -> if (swipeEnable && abs(ev.x - downX) > touchSlop) {
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnable) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val target = scrollX + (lastX - ev.x).toInt()
                scrollTo(target.coerceIn(min(0, openScrollX), max(0, openScrollX)), 0)
                lastX = ev.x
            }
            // Past half the menu's width the row stays open, else it closes.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                scrollTo(if (abs(scrollX) > menuWidth / 2) openScrollX else 0, 0)
        }
        return true
    }
}
