/*
 * Returns text to the caller with RESULT_OK as the "key_url" extra. The text comes from a field
 * the user fills in and confirms. Leaving without confirming sets no result.
 */
package com.mirezo.lcps.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.mirezo.lcps.R
import com.mirezo.library.activity.BaseActivity

/**
 * 扫一扫：把扫到的内容以 key_url 返回。没有相机时可把二维码内容粘贴到输入框后确认。
 */
class QrCodeScanActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_scan)
        findViewById<Button>(R.id.btn_qr_confirm).setOnClickListener {
            // Surrounding spaces are trimmed, so input made only of spaces counts as empty.
            val text = findViewById<EditText>(R.id.et_qr_content).text.toString().trim()
            if (text.isEmpty()) {
                showErrorToast("未识别到二维码内容")
                return@setOnClickListener
            }
            setResult(RESULT_OK, Intent().putExtra("key_url", text))
            finish()
        }
    }
}
