/*
 * Applies each animated value as the pixel height of the form container, driving the collapse that
 * FormTouchListener starts.
 */
package com.mirezo.manuscript.activity

import android.animation.ValueAnimator
import android.widget.LinearLayout
import com.mirezo.manuscript.R

internal class EnlargeContentListener(private val activity: CreateEditManuscriptActivity) :
    ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val lp = activity.findViewById<LinearLayout>(R.id.ll_form_data).layoutParams
        // The cast needs an animator built with ofInt; setting the params back makes the view lay
        // out again.
        lp.height = animation.animatedValue as Int
        activity.findViewById<LinearLayout>(R.id.ll_form_data).layoutParams = lp
    }

}
