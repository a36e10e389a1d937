/*
 * Receives page-count updates and hands each one to PageCountRunnable on the UI thread.
 */
package com.mirezo.lcps.activity

class PageCountListener(val configurer: ControllerEventConfigurer) : (Int) -> Unit {
    override fun invoke(pageCount: Int) {
        configurer.activity.runOnUiThread(PageCountRunnable(this, pageCount))
    }
}
