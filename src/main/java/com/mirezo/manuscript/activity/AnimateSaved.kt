/*
 * Extension for the edit activity that turns the loading area into a save-result notice: it hides
 * the spinner, shows the outcome text, waits, then hides the whole area.
 */
package com.mirezo.manuscript.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mirezo.manuscript.R
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.coroutines.delay

// Shows the save result for two seconds, then hides the loading bar again
suspend fun CreateEditManuscriptActivity.animateSaved(saved: Boolean) {
    val loading = findViewById<AVLoadingIndicatorView>(R.id.av_loading)
    loading.visibility = View.INVISIBLE
    val tvLoadInfo = findViewById<TextView>(R.id.tv_load_info)
    tvLoadInfo.text = if (saved) "已保存" else "保存失败"
    // This suspends rather than blocks. If the coroutine is cancelled during the wait, the hiding
    // steps below never run.
    delay(2000)
    val llLoading = findViewById<LinearLayout>(R.id.ll_loading)
    llLoading.visibility = View.INVISIBLE
    // The spinner is restored only after its container is hidden, so it appears again the next
    // time ll_loading is shown.
    loading.visibility = View.VISIBLE
}
