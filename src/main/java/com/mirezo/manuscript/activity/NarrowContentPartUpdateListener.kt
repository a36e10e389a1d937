/*
 * Drives the ll_form_data height from a ValueAnimator: on each frame the animated value, cast to
 * an Int pixel height, is written into the layout params.
 */
package com.mirezo.manuscript.activity

import android.animation.ValueAnimator
import android.widget.LinearLayout
import com.mirezo.manuscript.R

class NarrowContentPartUpdateListener(private val activity: CreateEditManuscriptActivity) : ValueAnimator.AnimatorUpdateListener {
	override fun onAnimationUpdate(animation: ValueAnimator) {
		val llFormDataLayout = activity.findViewById<LinearLayout>(R.id.ll_form_data).layoutParams
		llFormDataLayout.height = animation.animatedValue as Int
		// Reassigning the params triggers a re-layout at the new height.
		activity.findViewById<LinearLayout>(R.id.ll_form_data).layoutParams = llFormDataLayout
	}

}
