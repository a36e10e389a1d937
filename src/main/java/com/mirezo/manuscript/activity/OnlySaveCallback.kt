/*
 * Handles the result of a save request. Both paths dismiss the loader and launch the saved or
 * failed animation on the main dispatcher, and success also clears hasUnsavedChanges. When the
 * screen stays open, the returned string is parsed as the manuscript id and onManuscriptIdChanged
 * is called.
 */
package com.mirezo.manuscript.activity

import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Save-only result handler. The screen closes only after a successful save with needFinish
 * set, so a failed save leaves it open for editing.
 */
class OnlySaveCallback(private val activity: CreateEditManuscriptActivity, private val needFinish: Boolean) : CommonCallback<String>() {
    override fun onSuccess(data: String) {
        MireZoLoader.dismissAll()
        activity.hasUnsavedChanges = false
        CoroutineScope(Dispatchers.Main).launch { activity.animateSaved(true) }
        if (needFinish) {
            activity.finish()
        } else {
            // A reply that is not a plain integer, such as "12a", throws; it is only logged and
            // manuscriptId keeps its old value.
            try {
                activity.manuscriptId = data.toInt()
                activity.onManuscriptIdChanged()
            } catch (e: Exception) {
                LogUtils.eTag(activity.tag, "ManuscriptId string to int error")
            }
        }
    }

    override fun onError(e: Exception) {
        MireZoLoader.dismissAll()
        // A null message shows no toast, but the failed animation still runs.
        e.message?.also {
            activity.showErrorToast(it)
        }
        CoroutineScope(Dispatchers.Main).launch { activity.animateSaved(false) }
    }

}
