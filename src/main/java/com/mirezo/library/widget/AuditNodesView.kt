/*
 * Draws a horizontal progress track of nodeCount dots joined by nodeCount + 1 line segments. The
 * first nodeIndex segments and dots use the accent color, and the rest use the divider gray.
 * layoutNodes turns the count, the index and the available width into coordinate arrays, and
 * onDraw replays them with drawLines and drawPoints. The arrays are rebuilt in onMeasure and each
 * time the index or count setter runs.
 */
package com.mirezo.library.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.blankj.utilcode.util.ColorUtils
import com.mirezo.library.R
import kotlin.math.min

/**
 * 审核节点显示视图
 */
@SuppressLint("NewApi")
class AuditNodesView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var lineWidth = resources.getDimensionPixelOffset(R.dimen.dp_2).toFloat()
    private var pointWidth = resources.getDimensionPixelOffset(R.dimen.dp_6).toFloat()
    /**
     * Every line and dot is drawn at y = pointRadius, the vertical center of a dot whose diameter
     * is pointWidth.
     */
    private var pointRadius = pointWidth / 2

    /**
     * 节点间隔
     */
    private var nodeSpacing = 0F

    /**
     * 进度线
     */
    private var accentLines = floatArrayOf()

    /**
     * 分割线
     */
    private var dividerLines = floatArrayOf()

    /**
     * 激活节点
     */
    private var accentPoints =  floatArrayOf()

    /**
     * 未激活节点
     */
    private var dividerPoints = floatArrayOf()

    /**
     * Number of finished nodes; it decides how many segments and dots take the accent color.
     */
    private var nodeIndex = 0

    private var nodeCount = 0

    private var paint = Paint()

    init {
        attrs?.let {
            val styledAttributes = context.obtainStyledAttributes(it, R.styleable.AuditNodesView)
            // Both values default to 0, which gives one gray segment and no dots.
            this.nodeIndex =
                styledAttributes.getInteger(R.styleable.AuditNodesView_nodesIndex, 0)
            this.nodeCount =
                styledAttributes.getInteger(R.styleable.AuditNodesView_nodesCount, 0)
            styledAttributes.recycle()
        }

        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.isAntiAlias = true
    }

    fun setNodeIndex(nodeIndex: Int) {
        this.nodeIndex = nodeIndex
        // Uses the current width, which is 0 before the first layout; onMeasure lays the nodes out
        // again with the measured width.
        layoutNodes(width.toFloat())
        invalidate()
    }

    fun setNodeCount(nodeCount: Int) {
        this.nodeCount = nodeCount
        layoutNodes(width.toFloat())
        invalidate()
    }

    private fun layoutNodes(width: Float) {

        // An index larger than the count is ignored, and the arrays computed earlier are kept.
        if (nodeCount < nodeIndex) {
            return
        }

        // 计算每个节点间距离
        nodeSpacing = (width - paddingStart.toFloat() - paddingEnd.toFloat() - lineWidth) / (nodeCount + 1)
        // 需要两端设置padding预留出起始和结束时的半径长度

        accentLines = FloatArray(4 * nodeIndex) { index ->
            when (index % 4) {
                // Each segment takes four floats x0, y0, x1, y1, and segment k runs from k *
                // nodeSpacing to (k + 1) * nodeSpacing. For example, a usable width of 400 px with
                // nodeCount 3 gives a spacing of 400 / 4 = 100.
                0 -> (index / 4) * nodeSpacing
                1 -> pointRadius
                2 -> (index / 4 + 1) * nodeSpacing
                3 -> pointRadius
                else -> 0F
            }
        }

        // Dot k sits at (k + 1) * nodeSpacing, the end of segment k, so each accent dot closes an
        // accent segment.
        accentPoints = FloatArray(2 * nodeIndex) { index ->
            when (index % 2) {
                0 -> (index / 2 + 1) * nodeSpacing
                1 -> pointRadius
                else -> 0F
            }
        }

        // Adding nodeIndex * 4 to the index continues the segment numbering, so the gray segments
        // run from number nodeIndex through nodeCount. With nodeCount 3 and nodeIndex 1 they cover
        // 100 to 400, after the accent segment from 0 to 100.
        dividerLines = FloatArray(4 * (nodeCount - nodeIndex + 1)) { index ->
            when ((nodeIndex * 4 + index) % 4) {
                0 -> ((nodeIndex * 4 + index) / 4) * nodeSpacing
                1 -> pointRadius
                2 -> ((nodeIndex * 4 + index) / 4 + 1) * nodeSpacing
                3 -> pointRadius
                else -> 0F
            }
        }

        // Gray dots continue after the accent dots; in the same example they land at 200 and 300,
        // after the accent dot at 100.
        dividerPoints = FloatArray(2 * (nodeCount - nodeIndex)) { index ->
            when ((nodeIndex * 2 + index) % 2) {
                0 -> ((nodeIndex * 2 + index) / 2 + 1) * nodeSpacing
                1 -> pointRadius
                else -> 0F
            }
        }
    }

    override fun onDraw(canvas: Canvas) {

        // Shifting right by half the line width keeps the round cap at x = 0 from being cut off;
        // this matches the lineWidth subtracted in layoutNodes. restoreToCount undoes the shift
        // before super.onDraw.
        val save = canvas.save()

        // 起始和结束位置padding掉线
        canvas.translate(lineWidth / 2, 0F)

        // 激活处理
        paint.strokeWidth = lineWidth
        paint.color = ColorUtils.getColor(R.color.colorAccent)
        // Lines are drawn before dots, so the wider dots cover the joints between segments.
        canvas.drawLines(accentLines, paint)
        paint.color = ColorUtils.getColor(R.color.divider_gray)
        canvas.drawLines(dividerLines, paint)

        // With a round cap, each point is drawn as a circle whose diameter is the stroke width.
        paint.strokeWidth = pointWidth
        paint.color = ColorUtils.getColor(R.color.colorAccent)
        canvas.drawPoints(accentPoints, paint)
        paint.color = ColorUtils.getColor(R.color.divider_gray)
        canvas.drawPoints(dividerPoints, paint)
        canvas.restoreToCount(save)

        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        when (widthMode) {
            MeasureSpec.AT_MOST -> {
                // A wrap-content width allows 200 px per segment plus padding and line width,
                // capped at what the parent offers; an UNSPECIFIED width becomes 0.
                widthSize = min(widthSize, paddingStart + (nodeCount + 1) * 200 + lineWidth.toInt() + paddingEnd)
            }
            MeasureSpec.EXACTLY -> {
            }
            else -> {
                widthSize = 0
            }
        }

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)
        when (heightMode) {
            MeasureSpec.AT_MOST -> {
                heightSize = min(pointWidth.toInt() + paddingTop + paddingBottom, heightSize)
            }
            MeasureSpec.UNSPECIFIED -> {
                heightSize = pointWidth.toInt() + paddingTop + paddingBottom
            }
            MeasureSpec.EXACTLY -> {
            }
        }

        // Computing the arrays before setMeasuredDimension means the first onDraw already has
        // coordinates for this width.
        layoutNodes(widthSize.toFloat())
        setMeasuredDimension(widthSize, heightSize)
    }

}
