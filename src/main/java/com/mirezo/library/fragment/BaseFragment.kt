/*
 * Base fragment that shows a centred error toast built from a layout, and gives subclasses a
 * releaseViews hook that runs once the view is destroyed.
 */
package com.mirezo.library.fragment

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.ToastUtils
import com.mirezo.library.R

/**
 * 基础 Fragment 封装
 */
abstract class BaseFragment : Fragment() {

    companion object {
        private val TAG = this::class.simpleName
    }

    @SuppressLint("InflateParams")
    fun showErrorToast(text: String) {
        // No toast is shown while the fragment has no context.
        context?.apply {
            val inflate = LayoutInflater.from(this).inflate(R.layout.toast_error, null)
            inflate.findViewById<TextView>(R.id.tv_toast_error).text = text
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(inflate)
        }
    }

    /**
     * On the JVM this extension compiles to the same showErrorToast(String) signature as the
     * method above, so it needs another JVM name.
     */
    @JvmName("showErrorToastOf")
    fun String.showErrorToast() = showErrorToast(this)

    /**
     * 释放控件
     */
    open fun releaseViews() {}

    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }
}
