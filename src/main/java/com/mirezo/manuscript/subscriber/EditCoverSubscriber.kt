/*
 * Holds nullable callbacks for cover-image position selection and add taps.
 */
package com.mirezo.manuscript.subscriber

//封面图交互
class EditCoverSubscriber {
	var onPositionSelected: ((Int) -> Unit)? = null
	var onAddClick: (() -> Unit)? = null
}
