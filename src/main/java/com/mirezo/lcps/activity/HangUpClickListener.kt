/*
 * Lets the hang-up button reuse the activity's onBackPressed handling as its way out.
 */
package com.mirezo.lcps.activity

import android.view.View

class HangUpClickListener(private val activity: LcpsPlayActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // This button acts the same as the system back key.
        activity.onBackPressed()
    }
}
