/*
 * Receives controller error messages and posts each one to the UI thread to be shown as a toast.
 */
package com.mirezo.lcps.activity

class ErrorListener(val configurer: ControllerEventConfigurer) : (String) -> Unit {
    override fun invoke(message: String) {
        configurer.activity.runOnUiThread(ErrorRunnable(this, message))
    }
}
