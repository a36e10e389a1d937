/*
 * Shows loading dialogs built from the dialog_loading layout and keeps every one it shows in a
 * list. Repeated calls therefore stack dialogs, and dismissAll (or hideLoading) closes and forgets
 * all of them at once.
 */
package com.mirezo.library.utils

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.mirezo.library.R
import com.wang.avi.AVLoadingIndicatorView
import com.wang.avi.Indicator
import com.wang.avi.indicators.BallSpinFadeLoaderIndicator

object MireZoLoader {

    private val dialogs = arrayListOf<AppCompatDialog>()
    private val indicator = BallSpinFadeLoaderIndicator()

    /**
     * cancelable governs both the back-press cancel and the outside-touch cancel. callback runs
     * only on such a cancel, not when dismissAll dismisses the dialog. A null message leaves the
     * layout's own text.
     */
    fun show(
        context: Context,
        cancelable: Boolean = false,
        message: String? = null,
        indicator: Indicator = this@MireZoLoader.indicator,
        callback: ((DialogInterface) -> Unit)? = null,
    ) {
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        val loadingView = dialogView.findViewById<AVLoadingIndicatorView>(R.id.loading_view)
        loadingView.setIndicator(indicator)

        message?.let { dialogView.findViewById<TextView>(R.id.tv_message).text = it }

        val dialog = AppCompatDialog(context, R.style.Dialog)
        dialog.setContentView(dialogView)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(cancelable)
        dialogs.add(dialog)
        callback?.let { cb -> dialog.setOnCancelListener { cb(it) } }
        dialog.show()
    }

    val instance: MireZoLoader get() = this

    fun showLoading(context: Context, message: String? = null) = show(context, message = message)

    fun hideLoading() = dismissAll()

    fun dismissAll() {
        dialogs.forEach {
            if (it.isShowing) it.dismiss()
        }
        dialogs.clear()
    }

    /**
     * Only dialogs still showing are updated; cancelled ones stay in the list, hidden, until
     * dismissAll clears it.
     */
    fun updateMessage(message: String) {
        dialogs.forEach {
            if (it.isShowing) it.findViewById<TextView>(R.id.tv_message)?.text = message
        }
    }
}
