package com.mirezo.manuscript.activity

import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader

class OnlySaveCallback(private val activity: CreateEditManuscriptActivity, private val needFinish: Boolean) : CommonCallback() {
    override fun onSuccess(data: Any?) {
        // data must be a String holding the saved manuscript id. A non-numeric value is only
        // logged, and the id stays unchanged.
        data as String
        val activity = activity
        val needFinish = needFinish
        MireZoLoader.instance.dismissAll()
        activity.isChanged = false
        activity.onSaveResult(true)
        // When finishing, the returned id is never parsed.
        if (needFinish) {
            activity.finish()
        } else {
            try {
                activity.manuscriptId = data.toInt()
                activity.onManuscriptIdChanged()
            } catch (e: Exception) {
                LogUtils.eTag(activity.logTag, "ManuscriptId string to int error")
            }
        }
    }

    override fun onError(e: Exception) {
        MireZoLoader.instance.dismissAll()
        e.message?.also {
            activity.showErrorToast(it)
        }
        // Failure is reported even when the error has no message and no toast is shown.
        activity.onSaveResult(false)
    }

}
