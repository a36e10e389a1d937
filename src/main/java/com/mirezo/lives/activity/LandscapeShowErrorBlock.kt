/*
 * Wraps an error message as a suspend callable, so a push failure can be shown as an error toast
 * from inside a coroutine.
 */
package com.mirezo.lives.activity

import kotlinx.coroutines.CoroutineScope

//推流出错时在协程中显示错误提示
internal class LandscapeShowErrorBlock(
    private val activity: LivePushLandscapeActivity,
    private val message: String
) {
    /**
     * The scope is unused; this only shows the message as an error toast.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.showErrorToast(message)
    }
}
