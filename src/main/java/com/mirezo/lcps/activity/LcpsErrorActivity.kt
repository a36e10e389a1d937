/*
 * Shows an error message passed in under "key_error", falling back to a fixed default text when
 * the extra is absent, and closes itself when the exit button is tapped.
 */
package com.mirezo.lcps.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.lcps.R
import com.mirezo.library.activity.BaseActivity

class LcpsErrorActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both flags are assigned before super.onCreate, so the base class's onCreate already sees
        // these values.
        fullScreen = true
        statusBarPadding = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lcps_error)
        val tv_error = findViewById<TextView>(R.id.tv_error_info)
        tv_error.text = intent.getStringExtra("key_error")?:"未知错误"
        findViewById<Button>(R.id.btn_exit).setOnClickListener {
            // Finishes only this activity, with the library's finish animation enabled.
            ActivityUtils.finishActivity(this, true)
        }
    }
}
