/*
 * Reserves gaps to the right of and below RecyclerView items and paints one drawable into those
 * gaps, so items appear separated by lines. getItemOffsets and onDraw use the same two checks,
 * isLastRow and isLastColumn, so the last row gets no bottom gap and the last column no right gap,
 * and no line is drawn where no gap exists. Both checks branch on the layout manager type and
 * orientation, and the span count comes from getSpanCount. Builder configures a single Divider
 * instance before it is added to a RecyclerView.
 */
package com.mirezo.library.widget

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * <pre>
 * @ClassName:           Divider
 * @Description:        分割线
 * </pre>
 */

class Divider : RecyclerView.ItemDecoration(){
    /**
     * These values match the RecyclerView orientation constants, so they are compared directly
     * with a layout manager's orientation.
     */
    companion object {
        private const val HORIZONTAL = 0
        private const val VERTICAL = 1
    }

    /**
     * Width of the gap to the right of each item, and the thickness of vertical divider lines.
     * Builder offers no setter for it, so it stays 10 unless this property is assigned directly.
     */
    var dividerWidth = 10

    /**
     * Height of the gap below each item, and the thickness of horizontal divider lines.
     */
    var dividerHeight = 20

    /**
     * Colour 0 has zero alpha, so the gaps are reserved but nothing visible is painted until
     * setColor supplies a colour.
     */
    private var drawable: Drawable = ColorDrawable(0)

    /**
     * Every setter changes the one Divider created here, and create returns that same object.
     * Calling a setter after create still changes the decoration that was already returned.
     */
    class Builder{
        internal val divider = Divider()
        fun setColor(color: Int): Builder {
            divider.drawable = ColorDrawable(color)
            return this
        }

        fun setHeight(height: Int): Builder {
            divider.dividerHeight = height
            return this
        }

        fun create(): Divider = divider
    }

    /**
     * GridLayoutManager is a subclass of LinearLayoutManager, so it must be tested first, or a
     * grid would report one column. Any other manager yields -1.
     */
    private fun getSpanCount(parent: RecyclerView): Int {
        //列数
        var spanCount = -1
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            spanCount = layoutManager.spanCount
        } else if (layoutManager is LinearLayoutManager) {
            spanCount = 1
        } else if (layoutManager is StaggeredGridLayoutManager) {
            spanCount = layoutManager.spanCount
        }
        return spanCount
    }

    /**
     * 通过计算判断是否为最后一行,针对布局管理器为隔行模式与垂直模式的情况
     *
     * @param itemPosition view的位置
     * @param spanCount    列数
     * @param childCount   item总数
     * @return 是否最后一行
     */
    private fun isLastRow(
        view: View,
        parent: RecyclerView,
        itemPosition: Int,
        spanCount: Int,
        childCount: Int): Boolean {
        // A "last row" item gets no bottom gap and no line below it. Every grid branch treats each
        // item as taking exactly one span.
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            var childCount = childCount
            val orientation = layoutManager.orientation
            if (orientation == VERTICAL) {
                // 最后一行是满的则减去一整行，否则减去最后一行的item数
                val remainder = childCount % spanCount
                // Vertical grid with spanCount 3: for 10 items the remainder is 1, so the bound is
                // 9 and only position 9 is in the last row. For 9 items the remainder is 0, so the
                // bound is 6 and positions 6 to 8 are in the last row.
                childCount = if (remainder == 0) childCount - spanCount else childCount - remainder
                if (itemPosition >= childCount) { //最后一行
                    return true
                }
            } else {
                // A horizontal grid fills each column top to bottom, so with spanCount 3 the
                // positions 2, 5 and 8 sit at the bottom edge.
                return (itemPosition + 1) % spanCount == 0
            }
        } else if (layoutManager is LinearLayoutManager) {
            val orientation = layoutManager.orientation
            if (orientation == VERTICAL) {
                // A vertical list has one item per row, so only the final adapter position skips
                // the bottom gap.
                return itemPosition == childCount - 1
            } else {
                // A horizontal list is a single row, so no item ever gets a bottom gap.
                return true
            }
        } else if (layoutManager is StaggeredGridLayoutManager) {
            // The cast throws if the child's layout params are not StaggeredGridLayoutManager
            // params.
            val lp =
                view.layoutParams as StaggeredGridLayoutManager.LayoutParams
            val orientation = layoutManager.orientation
            if (orientation == VERTICAL) {
                // Vertical staggered lists reserve a bottom gap under every item, because row ends
                // are not aligned.
                return false
            } else {
                // In a horizontal staggered layout, spans are rows, so the item in the bottom span
                // (spanIndex spanCount - 1) gets no bottom gap.
                return (lp.spanIndex + 1) % spanCount == 0
            }
        }
        return false
    }

    /**
     * 通过计算判断是否为最后一列,针对布局管理器为隔行模式与垂直模式的情况
     *
     * @param itemPosition view的位置
     * @param spanCount    列数
     * @param childCount   item总数
     * @return 是否最后一列
     */
    private fun isLastColumn(
        view: View,
        parent: RecyclerView,
        itemPosition: Int,
        spanCount: Int,
        childCount: Int): Boolean {
        // This is the column counterpart of isLastRow: a "last column" item gets no right gap and
        // no line to its right.
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            var childCount = childCount
            val orientation = layoutManager.orientation
            if (orientation == VERTICAL) {
                // Vertical grid with spanCount 3: positions 2, 5 and 8 end their rows.
                return (itemPosition + 1) % spanCount == 0 //如果是最后一列，则不需要绘制右边
            } else {
                val remainder = childCount % spanCount
                // Horizontal grid with spanCount 3 and 7 items: the remainder is 1, so the bound
                // is 6 and only position 6 is in the last column.
                childCount = if (remainder == 0) childCount - spanCount else childCount - remainder
                //如果是最后一列，则不需要绘制右边
                return itemPosition >= childCount
            }
        } else if (layoutManager is LinearLayoutManager) {
            val orientation = layoutManager.orientation
            return if (orientation == VERTICAL) {
                // A vertical list is a single column, so no item ever gets a right gap.
                true
            } else {
                itemPosition == childCount - 1
            }
        } else if (layoutManager is StaggeredGridLayoutManager) {
            val lp =
                view.layoutParams as StaggeredGridLayoutManager.LayoutParams
            val orientation = layoutManager.orientation
            //StaggeredGridLayoutManager 且纵向滚动
            if (orientation == VERTICAL) {
                // Vertical staggered layout: the item in the rightmost span gets no right gap.
                return (lp.spanIndex + 1) % spanCount == 0 //如果是最后一列，则不需要绘制右边
            } else {
                // Horizontal staggered layouts reserve a right gap after every item.
                return false
            }
        }
        return false
    }

    //判断item位置是否越界
    private fun isOutOfRange(parent: RecyclerView, view: View): Boolean {
        // This returns a negative value (no position) for a view that no longer maps to an adapter
        // item, such as one being removed. The !! below throws when no adapter is set.
        val itemPosition = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter!!.itemCount
        return itemPosition < 0 || itemPosition >= itemCount
    }

    //判断是否不是StaggeredGridLayoutManager第一列的item
    private fun isNotFirstSpan(view: View): Boolean {
        // The cast throws unless the view is laid out by a StaggeredGridLayoutManager.
        val layoutParams = view.layoutParams as StaggeredGridLayoutManager.LayoutParams
        return layoutParams.spanIndex != 0
    }

    // 设置item的偏移
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Views without a valid adapter position keep the offsets set by super.
        if (isOutOfRange(parent, view)) return
        val itemPosition = parent.getChildAdapterPosition(view)
        //列数
        val spanCount = getSpanCount(parent)
        // item总数
        val childCount = parent.adapter!!.itemCount
        val right = dividerWidth
        val bottom = dividerHeight
        var realRight = right
        var realBottom = bottom
        //是否最后一行
        if (isLastRow(view, parent, itemPosition, spanCount, childCount)) {
            realBottom = 0
        }
        //是否最后一列
        if (isLastColumn(view, parent, itemPosition, spanCount, childCount)) {
            realRight = 0
        }
        // Only the right and bottom offsets are ever set, so the first row and first column start
        // flush with the RecyclerView.
        outRect.set(0, 0, realRight, realBottom)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // When this is set, the first pass also draws a line above items in spans other than the
        // first.
        var isStaggeredGridLayoutHORIZONTAL = false
        //绘制水平分割线
        drawable.let {
            val right = dividerWidth
            val bottom = dividerHeight
            //获取方向
            val layoutManager = parent.layoutManager
            if (layoutManager is StaggeredGridLayoutManager) { //隔行改变分割线顺序
                val orientation = layoutManager.orientation
                isStaggeredGridLayoutHORIZONTAL = HORIZONTAL == orientation
            }

            // The clip keeps lines out of the padding when clipToPadding is on. restore removes
            // the clip before other drawing.
            canvas.save()
            if (parent.clipToPadding) {
                canvas.clipRect(
                    parent.paddingLeft,
                    parent.paddingTop,
                    parent.width - parent.paddingRight,
                    parent.height - parent.paddingBottom)
            }
            //列数
            val spanCount = getSpanCount(parent)
            val childSize = parent.childCount
            val itemCount = parent.adapter!!.itemCount
            // This iterates only the views currently attached to the RecyclerView, not every
            // adapter item.
            for (i in 0..childSize - 1) {
                val child = parent.getChildAt(i)
                val itemPosition = parent.getChildAdapterPosition(child)
                if (isOutOfRange(parent, child)) continue
                val layoutParams = child.layoutParams as RecyclerView.LayoutParams
                //绘制底部分割线
                if (!isLastRow(
                        child,
                        parent,
                        itemPosition,
                        spanCount,
                        itemCount)) { //最后一行不需要绘制,底部
                    //非最后一列时延伸到右侧分割线下方
                    val offset = if (isLastColumn(
                            child,
                            parent,
                            itemPosition,
                            spanCount,
                            itemCount)) 0 else right
                    // Margins are added so the line sits outside the item's margin box. Example
                    // with no margins, child left 0, right 100, bottom 200, width 10 and height
                    // 20: the bounds are (0, 200, 110, 220), and the extra 10 covers the corner
                    // below the right gap.
                    val l = child.left - layoutParams.leftMargin
                    val t = child.bottom + layoutParams.bottomMargin
                    val r = child.right + layoutParams.rightMargin + offset
                    val b = t + bottom
                    drawable.setBounds(l, t, r, b)
                    drawable.draw(canvas)
                }
                //绘制顶部分割线
                if (isStaggeredGridLayoutHORIZONTAL &&
                    isNotFirstSpan(child)) { //需要判断是否第一行
                    // Items in neighbouring spans of a staggered layout are not aligned, so the
                    // gap above a non-first-span item is also painted from this item's side,
                    // across its width plus the right gap.
                    val l = child.left - layoutParams.leftMargin
                    val b = child.top - layoutParams.topMargin
                    val r = child.right + layoutParams.rightMargin + right
                    val t = b - bottom
                    drawable.setBounds(l, t, r, b)
                    drawable.draw(canvas)
                }
            }
            // restore must pair with the save above, or the clip would carry over into the second
            // pass.
            canvas.restore()
        }

        //绘制竖直分割线
        drawable.let {
            val right = dividerWidth
            val bottom = dividerHeight
            //获取方向
            val layoutManager = parent.layoutManager
            // Mirrors the horizontal case: vertical staggered layouts also draw a line to the left
            // of items outside the first span.
            val isStaggeredGridLayoutVERTICAL =
                layoutManager is StaggeredGridLayoutManager && layoutManager.orientation == VERTICAL    //隔行改变分割线顺序

            canvas.save()
            if (parent.clipToPadding) {
                canvas.clipRect(
                    parent.paddingLeft,
                    parent.paddingTop,
                    parent.width - parent.paddingRight,
                    parent.height - parent.paddingBottom)
            }
            //列数
            val spanCount = getSpanCount(parent)
            val childSize = parent.childCount
            val itemCount = parent.adapter!!.itemCount
            for (i in 0..childSize - 1) {
                val child = parent.getChildAt(i)
                val itemPosition = parent.getChildAdapterPosition(child)
                if (isOutOfRange(parent, child)) continue

                val layoutParams = child.layoutParams as RecyclerView.LayoutParams
                //绘制右边分割线
                if (!isLastColumn(
                        child,
                        parent,
                        itemPosition,
                        spanCount,
                        itemCount)) { //最后一列右侧不需要分割线
                    // The line starts just past the right margin and is dividerWidth wide. When a
                    // bottom gap exists, it is extended down by dividerHeight so the corner is
                    // filled.
                    val l = child.right + layoutParams.rightMargin
                    val t = child.top - layoutParams.topMargin
                    //非最后一行时延伸到底部分割线右侧
                    val b =
                        child.bottom + layoutParams.bottomMargin +
                            if (isLastRow(
                                    child,
                                    parent,
                                    itemPosition,
                                    spanCount,
                                    itemCount)) 0 else bottom
                    drawable.setBounds(l, t, l + right, b)
                    drawable.draw(canvas)
                }
                // 绘制纵向StaggeredGridLayoutManager非第一列item左侧的竖直分割线
                if (isStaggeredGridLayoutVERTICAL && isNotFirstSpan(child)) {
                    // This line ends at the item's left margin edge. For example, with left 120,
                    // no margin and width 10, it covers x 110 to 120.
                    val r = child.left - layoutParams.leftMargin
                    val l = r - right
                    val t = child.top - layoutParams.topMargin
                    val b =
                        child.bottom + layoutParams.bottomMargin +
                            if (isLastRow(
                                    child,
                                    parent,
                                    itemPosition,
                                    spanCount,
                                    itemCount)) 0 else bottom
                    drawable.setBounds(l, t, l + right, b)
                    drawable.draw(canvas)
                }
            }
            canvas.restore()
        }

    }
}
