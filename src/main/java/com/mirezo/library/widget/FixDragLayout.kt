/*
 * Keeps ancestors from taking over touch events once a drag along the configured axis is
 * recognised. onInterceptTouchEvent records the down point, decides on a move whether the gesture
 * is a drag, and asks the parent chain not to intercept while it is. dragging persists across
 * moves until up, cancel or the next down. The method returns the FrameLayout default, so this
 * layout itself never claims the gesture.
 */
package com.mirezo.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.mirezo.library.R
import kotlin.jvm.JvmOverloads
import kotlin.math.abs

/**
 * <pre>
 * @ClassName:           FixDragLayout
 * @Description:        按设定方向拖动时阻止父布局拦截触摸事件
 * </pre>
 */

class FixDragLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {

    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /**
     * The platform's scaled touch slop is the distance a finger must move before it counts as a
     * drag.
     */
    private val touchSlop: Int
    val HORIZONTAL = 0
    val VERTICAL = 1
    /**
     * 0 means horizontal and 1 means vertical, matching the android:orientation values read in
     * init. Any other value disables drag detection.
     */
    var orientation = 0
    init {
        val configuration = ViewConfiguration.get(context)
        touchSlop = configuration.scaledTouchSlop
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.FixDragLayout)
            orientation =
                typedArray.getInt(R.styleable.FixDragLayout_android_orientation, 0)
            typedArray.recycle()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when(ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                // 重置
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // 未处于拖动状态，判断是否拖动
                if (!dragging) {
                    val offsetX = abs(ev.x - downX)
                    val offsetY = abs(ev.y - downY)
                    when (orientation) {
                        HORIZONTAL -> {
                            // Example with a slop of 8: a move of dx 12, dy 5 starts a horizontal
                            // drag, while dx 12, dy 15 does not, and the next move is checked
                            // again.
                            dragging = offsetX > touchSlop && offsetX > offsetY
                        }
                        VERTICAL -> {
                            dragging = offsetY > touchSlop && offsetY > offsetX
                        }
                        else -> {
                            dragging = false
                        }
                    }
                }
                // Until a drag is recognised this passes false on every move, so the parent may
                // still intercept. Once true, the parent stays blocked for the rest of the
                // gesture.
                parent.requestDisallowInterceptTouchEvent(dragging)
            }

            MotionEvent.ACTION_UP -> {
                dragging = false
                parent.requestDisallowInterceptTouchEvent(dragging)
            }

            MotionEvent.ACTION_CANCEL-> {
                dragging = false
                // Interception is released so the next gesture starts with the parent free to
                // intercept.
                parent.requestDisallowInterceptTouchEvent(false)
            }

            else -> {

            }
        }

        return super.onInterceptTouchEvent(ev)
    }
}
