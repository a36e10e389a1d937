package com.mirezo.lives.activity

import android.view.View

/**
 * Consumes clicks without doing anything.
 */
object NoOpClickListener : View.OnClickListener {

    /**
     * Stateless singleton for views that must swallow clicks silently.
     */
    override fun onClick(v: View) = Unit
}
