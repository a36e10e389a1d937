/*
 * Base activity that chooses, before the window is built, between an immersive full-screen mode
 * and a transparent status bar with light bar styling. On each resume it pads the content root by
 * the status bar height, but only once, so layouts are not drawn underneath the bar. Subclasses
 * must set fullScreen and statusBarPadding before calling super.onCreate, because both are read
 * there and again on resume. It also offers centered custom toasts that replace any toast already
 * showing, and an alert dialog helper with default texts.
 */
package com.mirezo.library.activity

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.mirezo.library.R

abstract class BaseActivity : AppCompatActivity() {
    val tag: String? = this::class.simpleName
    val TAG: String? get() = tag
    val simpleName: String get() = javaClass.simpleName
    /**
     * Ensures the root gains the status bar padding only once, even though onResume runs every
     * time the activity returns to the foreground.
     */
    protected var paddingApplied = false
    protected var fullScreen = false
    protected var statusBarPadding = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags are set before super.onCreate so they are in place before the subclass
        // inflates its content.
        if (fullScreen) {
            ScreenUtils.setFullScreen(this)
            //小刘海全面屏幕适配
            if (Build.VERSION.SDK_INT >= 28) {
                val lp = window.attributes
                // On API 28 and later, short-edges mode lets full-screen content extend into the
                // display cutout area.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = lp
            }
        } else {
            BarUtils.transparentStatusBar(window)
            BarUtils.setStatusBarLightMode(this.window, true)
            BarUtils.setNavBarLightMode(this.window, true)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (!paddingApplied && !fullScreen && statusBarPadding) {
            // The first child of the content frame is the view given to setContentView. If there
            // is none, root is null, paddingApplied stays false and the next resume tries again.
            val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            root?.let {
                val top = root.paddingTop
                val left = root.paddingLeft
                val right = root.paddingRight
                val bottom = root.paddingBottom
                // The status bar height is added to the existing top padding. For example, a 16 px
                // top with a 24 px bar gives 40 px.
                root.setPadding(left, top + BarUtils.getStatusBarHeight(), right, bottom)
                paddingApplied = true
            }
        }
        // Bars are hidden again here and on every focus change, so full screen is restored when
        // the activity comes back.
        if (fullScreen) {
            BarUtils.setStatusBarVisibility(this, false)
            BarUtils.setNavBarVisibility(this, false)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (fullScreen) {
            BarUtils.setStatusBarVisibility(this, false)
            BarUtils.setNavBarVisibility(this, false)
        }
    }

    fun showErrorAndFinish(message: String) {
        showErrorToast(message)
        ActivityUtils.finishActivity(this, true)
    }

    @SuppressLint("InflateParams")
    fun showSuccessToast(message: String) {
        // Cancelling first lets the new message replace any toast still on screen instead of
        // queueing behind it.
        ToastUtils.cancel()
        val view = LayoutInflater.from(this).inflate(R.layout.toast_correct, null)
        val tvContent = view.findViewById<TextView>(R.id.tv_toast_correct)
        tvContent.text = message
        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(view)
    }

    @SuppressLint("InflateParams")
    fun showErrorToast(message: String) {
        ToastUtils.cancel()
        val view = LayoutInflater.from(this).inflate(R.layout.toast_error, null)
        val tvContent = view.findViewById<TextView>(R.id.tv_toast_error)
        tvContent.text = message
        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(view)
    }

    /**
     * A null click handler gives a null listener, so that button only dismisses the dialog.
     * onCancel runs only when the dialog is cancelled rather than closed by a button, which
     * cancelable = false prevents.
     */
    fun showDialog(title: String = "提示", message: String = "", positiveText: String = "确定", negativeText: String = "取消", cancelable: Boolean = true, onPositiveClick: ((DialogInterface, Int) -> Unit)? = null, onNegativeClick: ((DialogInterface, Int) -> Unit)? = null, onCancel: ((DialogInterface) -> Unit)? = null) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                positiveText,
                onPositiveClick?.let { DialogInterface.OnClickListener(it) })
            .setNegativeButton(
                negativeText,
                onNegativeClick?.let { DialogInterface.OnClickListener(it) })
            .setCancelable(cancelable)
            .setOnCancelListener(onCancel?.let { DialogInterface.OnCancelListener(it) })
            .create()
            .show()
    }
}
