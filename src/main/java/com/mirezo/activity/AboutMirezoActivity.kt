/*
 * Shows the installed app's name and version, read from the package when the screen opens; version
 * name 1.2.0 is shown as V1.2.0.
 */
package com.mirezo.activity

import android.os.Bundle
import com.blankj.utilcode.util.AppUtils
import com.mirezo.R
import com.mirezo.library.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_about_mirezo.*

/**
 * 关于: 应用名称与版本
 */
class AboutMirezoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_mirezo)
        tv_app_name.text = AppUtils.getAppName()
        tv_version.text = "V" + AppUtils.getAppVersionName()
    }
}
