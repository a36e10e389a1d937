package com.mirezo.lives.activity

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that shows the given error message as a toast.
 */
fun showErrorBlock(
    activity: LivePushPortraitActivity,
    errMsg: String
): suspend CoroutineScope.() -> Unit = {
    activity.showErrorToast(errMsg)
}
