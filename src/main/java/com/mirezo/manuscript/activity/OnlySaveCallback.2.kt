package com.mirezo.manuscript.activity

import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader

/**
 * Save-only result handler. The screen closes only after a successful save with finishOnSuccess
 * set, so a failed save leaves it open for editing.
 */
class OnlySaveCallback(
    private val activity: CreateEditManuscriptActivity,
    private val finishOnSuccess: Boolean
) : CommonCallback<String>() {

    override fun onError(e: java.lang.Exception) {
        MireZoLoader.instance.dismissAll()
        e.message?.let { activity.showErrorToast(it) }
        activity.setSavedState(false)
    }

    override fun onSuccess(t: String) {
        MireZoLoader.instance.dismissAll()
        activity.isSubmitting = false
        activity.setSavedState(true)
        if (finishOnSuccess) activity.finish()
    }
}
