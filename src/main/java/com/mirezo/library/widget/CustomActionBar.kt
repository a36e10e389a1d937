/*
 * Builds a fixed-height title bar by inflating a layout into this ConstraintLayout, then sets up
 * its title, subtitle, back button and right button from XML attributes. Every setter looks its
 * child up with findViewById on each call, so the layout must be inflated before any of them runs.
 * By default, tapping the back button or the subtitle finishes the hosting Activity. Public
 * methods let callers replace the back and right button actions and show or hide the right button.
 */
package com.mirezo.library.widget

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.mirezo.library.R

/**
 *
 * 自定义toolbar
 */
class CustomActionBar(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    /**
     * 标题
     */
    var title: String = ""
        set(value) {
            // The property's initializer does not run this setter, so no lookup happens before
            // inflation.
            val titleView = findViewById<TextView>(R.id.tv_main_title)
            titleView.text = value
            field = value
        }

    /**
     * The JvmName avoids a JVM signature clash with the property setter, which Kotlin also names
     * setTitle; Java callers see this method as setTitleText.
     */
    @JvmName("setTitleText")
    fun setTitle(title: String) {
        this.title = title
    }

    private fun setSubTitle(title: String) {
        val titleView = findViewById<TextView>(R.id.tv_sub_title)
        titleView.text = title
    }

    private fun setTitleColor(colorStateList: ColorStateList) {
        val titleView = findViewById<TextView>(R.id.tv_main_title)
        titleView.setTextColor(colorStateList)
    }

    private fun setShowBackIcon(isShow: Boolean) {
        val backIcon = findViewById<ImageButton>(R.id.ib_back)
        backIcon.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun setLeftIconTint(colorStateList: ColorStateList) {
        val backIcon = findViewById<ImageButton>(R.id.ib_back)
        backIcon.imageTintList = colorStateList
    }

    private fun setRightIconSrc(drawable: Drawable?) {
        findViewById<ImageButton>(R.id.ib_right).setImageDrawable(drawable)
        // Because this call shows the button, the button becomes visible whenever attributes are
        // present, even if no rightIconSrc was given.
        findViewById<ImageButton>(R.id.ib_right).visibility = View.VISIBLE
    }

    private fun setRightIconTint(colorStateList: ColorStateList?) {
        val rightIcon = findViewById<ImageButton>(R.id.ib_right)
        rightIcon.imageTintList = colorStateList
    }

    private fun setRightIconPadding(padding: Int) {
        findViewById<ImageButton>(R.id.ib_right).setPaddingRelative(padding, padding, padding, padding)
    }

    private fun setRightIconBackground(drawable: Drawable?) {
        findViewById<ImageButton>(R.id.ib_right).background = drawable
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val ws = MeasureSpec.getSize(widthMeasureSpec)
        // A width that is not exact becomes the full screen width, and a height that is not exact
        // becomes 56 dp. Both are then passed on as EXACTLY, so the children lay out against a
        // fixed bar size.
        val width = if (widthMode == MeasureSpec.EXACTLY) ws else ScreenUtils.getScreenWidth()
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val hs = MeasureSpec.getSize(heightMeasureSpec)
        val height = if (heightMode == MeasureSpec.EXACTLY) hs else ConvertUtils.dp2px(56f)
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    init {

        // The children are attached directly to this view; every findViewById below depends on
        // this call.
        LayoutInflater.from(context).inflate(R.layout.customer_action_bar, this)

        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.CustomActionBar)
            // When attributes are given but left unset, the left tint and title color fall back to
            // fixed colors and the right padding falls back to dp_6.
            title = typedArray.getString(R.styleable.CustomActionBar_android_title).orEmpty()
            setSubTitle(typedArray.getString(R.styleable.CustomActionBar_android_subtitle).orEmpty())
            setShowBackIcon(typedArray.getBoolean(R.styleable.CustomActionBar_showBackIcon, true))
            setLeftIconTint(
                typedArray.getColorStateList(R.styleable.CustomActionBar_leftIconTint)
                    ?: ColorStateList.valueOf(ColorUtils.string2Int("#474747")))
            setRightIconTint(typedArray.getColorStateList(R.styleable.CustomActionBar_rightIconTint))
            setRightIconBackground(typedArray.getDrawable(R.styleable.CustomActionBar_rightIconBackground))
            setRightIconSrc(typedArray.getDrawable(R.styleable.CustomActionBar_rightIconSrc))
            setRightIconPadding(typedArray.getDimensionPixelOffset(R.styleable.CustomActionBar_rightIconPadding, context.resources.getDimensionPixelSize(R.dimen.dp_6)))
            setTitleColor(typedArray.getColorStateList(R.styleable.CustomActionBar_titleColor) ?: ColorStateList.valueOf(ColorUtils.string2Int("#000000")))
            typedArray.recycle()

        }
        val backIcon = findViewById<ImageButton>(R.id.ib_back)
        backIcon.setOnClickListener {
            // Only an Activity context is finished; with any other context the tap does nothing
            // until a listener is set.
            if (context is Activity) context.finish()
        }
        // The subtitle keeps this finishing listener even after setOnBackClickListener replaces
        // the back button's listener.
        val subTitle = findViewById<TextView>(R.id.tv_sub_title)
        subTitle.setOnClickListener {
            if (context is Activity) context.finish()
        }
    }


    /**
     * 设置返回点击监听
     */
    fun setOnBackClickListener(listener: OnClickListener) {
        // Replaces the default finishing listener on the back button.
        findViewById<ImageButton>(R.id.ib_back).setOnClickListener(listener)
    }

    /**
     * 设置返回点击监听
     */
    fun setOnBackClickListener(listener: (View) -> Unit) {
        findViewById<ImageButton>(R.id.ib_back).setOnClickListener(listener)
    }

    /**
     * 设置右键点击监听
     */
    fun setOnRightButtonClickListener(listener: OnClickListener) {
        findViewById<ImageButton>(R.id.ib_right).setOnClickListener(listener)
    }

    /**
     * 设置右键点击监听
     */
    fun setOnRightButtonClickListener(listener: ((View) -> Unit)?) {
        // Passing null removes the right button's listener.
        findViewById<ImageButton>(R.id.ib_right).setOnClickListener(listener)
    }

    /**
     * 设置右键是否展示
     */
    fun setOnRightButtonShow(isShow: Boolean) {
        // GONE rather than INVISIBLE, so the hidden button takes up no space in the bar.
        findViewById<ImageButton>(R.id.ib_right).visibility = if (isShow) View.VISIBLE else View.GONE
    }
}
