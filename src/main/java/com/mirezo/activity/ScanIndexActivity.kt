/*
 * Has no layout of its own. On first creation it launches the scanner for a result and reports the
 * scanned code to the server. On success it opens LoginVerifyActivity with the code's uuid under
 * "key_id". It finishes itself on every path.
 */
package com.mirezo.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.lcps.activity.QrCodeScanActivity
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.net.loginRegisterApi

/**
 * 扫码登录广电云平台: 用 QrCodeScanActivity 读取平台的二维码 (uuid, 或带 uuid 参数的地址),
 * 通知服务器已扫码, 再打开 LoginVerifyActivity 由用户允许或取消
 */
class ScanIndexActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the scanner launched earlier still returns its result here, so it is
        // not launched again.
        if (savedInstanceState == null) {
            ActivityUtils.startActivityForResult(this, QrCodeScanActivity::class.java, 100)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val text = data?.getStringExtra("key_url")
        // A cancelled scan, another request code or an empty result simply closes the activity.
        if (requestCode != 100 || resultCode != RESULT_OK || text.isNullOrBlank()) return finish()
        val uuid = Uri.parse(text).takeIf { it.isHierarchical }?.getQueryParameter("uuid") ?: text
        ApiClient.loginRegisterApi.scannerLogin(uuid).enqueue(object : CommonCallback<String>() {
            override fun onSuccess(data: String) {
                ActivityUtils.startActivity(Bundle().apply { putString("key_id", uuid) }, this@ScanIndexActivity, LoginVerifyActivity::class.java)
                finish()
            }

            override fun onError(e: Exception) {
                showErrorAndFinish(e.message ?: "二维码无效")
            }
        })
    }
}
