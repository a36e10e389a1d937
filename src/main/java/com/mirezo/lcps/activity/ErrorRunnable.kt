/*
 * Runs on the UI thread after ErrorListener posts it, and shows one error message as a toast.
 */
package com.mirezo.lcps.activity

class ErrorRunnable(private val listener: ErrorListener, private val message: String) :
    Runnable {
    override fun run() {
        listener.configurer.activity.showErrorToast(message)
    }
}
