/*
 * When a finger lifts, collapses the form container to zero height over 300 ms and asks the web
 * page to show its toolbar. The height before collapsing is saved in activity.formHeight. The
 * animator is kept on the activity, so a touch during a running animation starts nothing new.
 */
package com.mirezo.manuscript.activity

import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import com.mirezo.manuscript.R

internal class FormTouchListener(private val activity: CreateEditManuscriptActivity) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP) {
            if (activity.heightAnimator == null || activity.heightAnimator?.isRunning == false) {
                // A form already at height 0 is left alone, so formHeight keeps the last non-zero
                // height.
                if (activity.findViewById<LinearLayout>(R.id.ll_form_data).height != 0) {
                    activity.formHeight = activity.findViewById<LinearLayout>(R.id.ll_form_data).height
                    activity.heightAnimator = ValueAnimator.ofInt(activity.formHeight, 0)
                    activity.heightAnimator?.addUpdateListener(EnlargeContentListener(activity))
                    activity.heightAnimator?.duration = 300L
                    activity.heightAnimator?.start()
                    activity.findViewById<WebView>(R.id.web_view).evaluateJavascript("javascript:showToolbar(true)", null)
                }
            }
        }
        // Returning false leaves the event to the view's own handling.
        return false
    }

}
