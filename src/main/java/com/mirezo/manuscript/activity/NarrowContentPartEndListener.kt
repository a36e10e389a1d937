/*
 * Ends a height animation of ll_form_data. When the animator finishes, the fixed pixel height set
 * on each frame is replaced with WRAP_CONTENT, so the form follows its content again. The other
 * callbacks do nothing.
 */
package com.mirezo.manuscript.activity

import android.animation.Animator
import android.view.ViewGroup
import android.widget.LinearLayout
import com.mirezo.manuscript.R

class NarrowContentPartEndListener(private val activity: CreateEditManuscriptActivity) : Animator.AnimatorListener {
	override fun onAnimationStart(animation: Animator) {
	}

	override fun onAnimationEnd(animation: Animator) {
		val llFormDataLayout = activity.findViewById<LinearLayout>(R.id.ll_form_data).layoutParams
		llFormDataLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT
		// Reassigning layoutParams makes the view lay itself out again, and changing the height
		// field alone would not.
		activity.findViewById<LinearLayout>(R.id.ll_form_data).layoutParams = llFormDataLayout
	}

	override fun onAnimationCancel(animation: Animator) {
	}

	override fun onAnimationRepeat(animation: Animator) {
	}

}
