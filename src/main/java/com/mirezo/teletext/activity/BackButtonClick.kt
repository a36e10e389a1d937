/*
 * Click handler that sends any view click to the activity's back-press handling.
 */
package com.mirezo.teletext.activity

import android.view.View

class BackButtonClick internal constructor(private val activity: TeletextRoomActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        activity.onBackPressed()
    }
}
