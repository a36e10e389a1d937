/*
 * Hosts two tab fragments in one container and switches tabs by hiding one fragment and showing
 * the other, so each fragment keeps its state. Each incoming intent is routed the same way,
 * including one delivered to an already running instance. ProxyJumpActivity picks the target page,
 * and the intent's extras are copied onto it.
 */
package com.mirezo.activity

import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.R
import com.mirezo.fragment.IndexFragment
import com.mirezo.fragment.WorkFragment
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.utils.AppSettingManager
import kotlinx.android.synthetic.main.activity_main.*

/**
 * 主页: 首页 (IndexFragment) 与工作台 (WorkFragment) 两个标签; 收到的推送参数交给
 * ProxyJumpActivity.resolveIntent 打开对应页面
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After recreation the fragment manager restores both fragments itself, and adding them
        // again would stack duplicates; both are found later by their tags.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_container, IndexFragment(), "index")
                .add(R.id.fl_container, WorkFragment(), "work")
                .commitNow()
        }
        rg_tab.setOnCheckedChangeListener { _, checkedId -> showTab(checkedId) }
        showTab(rg_tab.checkedRadioButtonId)
        // 开启了位置上报时恢复上报服务
        if (AppSettingManager.isLocationEnabled()) AppSettingManager.appSettingControl.onLocationEnabled()
        route(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        route(intent)
    }

    private fun showTab(checkedId: Int) {
        val index = supportFragmentManager.findFragmentByTag("index") ?: return
        val work = supportFragmentManager.findFragmentByTag("work") ?: return
        supportFragmentManager.beginTransaction().apply {
            // Any id other than rb_work, including -1 when no button is checked, shows the index
            // tab.
            if (checkedId == R.id.rb_work) hide(index).show(work) else hide(work).show(index)
        }.commitNow()
    }

    private fun route(intent: Intent) {
        // A plain launch carries no extras and opens nothing.
        val extras = intent.extras ?: return
        ProxyJumpActivity.resolveIntent(this, extras.getString("key_type"))?.let {
            ActivityUtils.startActivity(this, it.putExtras(extras))
        }
    }
}
