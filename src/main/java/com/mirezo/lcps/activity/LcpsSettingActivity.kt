/*
 * Lets the user supply an address by QR scan or by pasting it from the clipboard, then forwards
 * the address's id and stream query parameters, together with the microphone and camera switch
 * states, to LcpsPasswordActivity. A pasted address is accepted only after the server check
 * returns isValid == 1. A scanned address returns through onActivityResult under request code 114.
 * An address can also arrive in the launching intent. Whenever an address is stored in url, the
 * scan and paste buttons fade out, and the tv_ok text and update button slide in using the offsets
 * measured in onWindowFocusChanged. The update button clears url and reverses both animations.
 */
package com.mirezo.lcps.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils
import com.mirezo.lcps.R
import com.mirezo.lcps.net.lcpsApi
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.response.LianMaiUrlValid
import com.mirezo.library.utils.MireZoLoader

/**
 * 连麦配置页
 */
class LcpsSettingActivity : BaseActivity() {

    // 偏移量
    private var tvOkOffsetX = 0f
    /**
     * Horizontal slide distance for btn_update, paired with tvOkOffsetX above. Both are 0 until
     * onWindowFocusChanged measures them, and both slide directions (in and out) read them.
     */
    private var updateButtonOffsetX = 0f

    /**
     * The stored address. Empty or blank means none is set, and the complete-setting button
     * refuses to continue. It is set by a valid paste, a scan result or the intent extra, and
     * cleared by update or by a rejected paste.
     */
    private var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lcps_setting)

        // The scan button stays disabled while the permission prompt or scanner is open. It is
        // re-enabled on denial or in onActivityResult.
        findViewById<Button>(R.id.btn_scan).setOnClickListener {
            // 先暂时禁用扫码按钮，等待扫描返回后恢复
            it.isEnabled = false
            // The request code 114 used here must match the check in onActivityResult, or scan
            // results are ignored.
            PermissionUtils.permission("CAMERA")
                .callback(object : PermissionUtils.SingleCallback {
                    override fun callback(
                        isAllGranted: Boolean,
                        permissionsGranted: MutableList<String>,
                        permissionsDeniedForever: MutableList<String>,
                        permissionsDenied: MutableList<String>
                    ) {
                        // Any denied permission, including one denied forever, takes the else
                        // branch.
                        if (isAllGranted) {
                            // 扫一扫
                            ActivityUtils.startActivityForResult(
                                this@LcpsSettingActivity,
                                QrCodeScanActivity::class.java,
                                114
                            )
                        } else {
                            // Here it is the clicked scan button captured from the outer click
                            // lambda, not a parameter of this callback.
                            it.isEnabled = true
                            showErrorToast("拒绝权限将无法使用该功能")
                        }
                    }
                }).request()

        }

        // 点击粘贴
        findViewById<Button>(R.id.btn_paste).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipboardData = clipboard.primaryClip
            // Only the first clip item is read, coerced to text. A null clip or one with no items
            // yields an empty string, which the blank check below rejects before any network call.
            val clipboardText = if (clipboardData != null && clipboardData.itemCount > 0) {
                val item = clipboardData.getItemAt(0)
                // Gets the clipboard as text.
                item.coerceToText(this).toString()
            } else {
                ""
            }
            if (clipboardText.isBlank()) {
                showErrorToast("所复制的内容格式有误,请确认后重试")
                return@setOnClickListener
            }
            // The loader must be dismissed in both onError and onSuccess, or it stays on screen.
            MireZoLoader.show(this, message = "连麦地址检查中")
            // 地址检查
            ApiClient.instance.lcpsApi()
                .checkLianmaiUrlValid(clipboardText)
                .enqueue(object : CommonCallback<LianMaiUrlValid>() {
                    override fun onError(e: Exception) {
                        MireZoLoader.dismissAll()
                        // An exception with a null message shows no toast, and url keeps its
                        // previous value.
                        e.message?.let {
                            showErrorToast(it)
                        }
                    }

                    override fun onSuccess(t: LianMaiUrlValid) {
                        MireZoLoader.dismissAll()
                        // Any isValid other than 1 clears url, so a rejected paste also drops a
                        // previously accepted address.
                        if (t.isValid == 1) {
                            url = clipboardText
                            hideAddressInputButtons()
                            showAddressCompleteViews()
                        } else {
                            url = ""
                            showErrorToast("所复制的内容格式有误,请确认后重试")
                        }
                    }
                })
        }

        // 点击更新
        findViewById<Button>(R.id.btn_update).setOnClickListener {
            // Clearing url first makes the complete-setting button fail until a new address is
            // accepted.
            url = ""
            val scanButton = findViewById<Button>(R.id.btn_scan)
            val pasteButton = findViewById<Button>(R.id.btn_paste)
            scanButton.visibility = View.VISIBLE
            pasteButton.visibility = View.VISIBLE
            // The buttons are made visible at alpha 0 and fade in. They are enabled only in
            // onAnimationEnd, so they cannot be tapped during the 300 ms fade.
            val scanAlphaAnim = ObjectAnimator.ofFloat(scanButton, "alpha", 0f, 1f)
            val pasteAlphaAnim = ObjectAnimator.ofFloat(pasteButton, "alpha", 0f, 1f)
            val buttonsDisplayAnim = AnimatorSet()
            buttonsDisplayAnim.playTogether(scanAlphaAnim, pasteAlphaAnim)
            buttonsDisplayAnim.duration = 300
            buttonsDisplayAnim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    scanButton.isEnabled = true
                    pasteButton.isEnabled = true
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
            buttonsDisplayAnim.start()

            // Disabling update blocks repeated taps while it slides out. It becomes enabled again
            // only when showAddressCompleteViews finishes.
            findViewById<Button>(R.id.btn_update).isEnabled = false
            // 更新按钮向右移动
            // 完成地址设置文本向左移动
            val tvOkAnim =
                ObjectAnimator.ofFloat(findViewById<TextView>(R.id.tv_ok), "translationX", 0f, tvOkOffsetX)
            val updateButtonAnim =
                ObjectAnimator.ofFloat(findViewById<Button>(R.id.btn_update), "translationX", 0f, updateButtonOffsetX)
            val animation = AnimatorSet()
            animation.playTogether(tvOkAnim, updateButtonAnim)
            animation.duration = 300

            // 动画结束后, 隐藏
            animation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                // Both views are made INVISIBLE, not GONE, so they keep their layout space and
                // their left positions stay valid for the next offset measurement.
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<Button>(R.id.btn_update).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.tv_ok).visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            animation.start()
        }

        // 完成地址设置按钮
        findViewById<Button>(R.id.btn_complete_setting).setOnClickListener {
            if (url.isBlank()) {
                showErrorToast("未配置连麦地址,请配置后重试")
                return@setOnClickListener
            }
            // getQueryParameter returns null when the parameter is absent. For a query of
            // id=7&stream=abc, id is "7" and stream is "abc". A query with only id=7 leaves stream
            // null and shows the missing-parameter toast.
            val uri = Uri.parse(url)
            val id = uri.getQueryParameter("id")
            val stream = uri.getQueryParameter("stream")
            if (id == null || id.isBlank() || stream == null || stream.isBlank()) {
                showErrorToast("地址中缺少必要参数, 请重新获取地址")
                return@setOnClickListener
            }
            // The switch states are read at the moment of the click, not when the address was set.
            val bundle = Bundle()
            bundle.putBoolean("key_audio_state", findViewById<SwitchCompat>(R.id.swt_microphone).isChecked)
            bundle.putBoolean("key_video_state", findViewById<SwitchCompat>(R.id.swt_camera).isChecked)
            bundle.putString("key_id", id)
            bundle.putString("key_stream", stream)
            ActivityUtils.startActivity(bundle,this,LcpsPasswordActivity::class.java)
        }

        // 获取传值
        intent.extras?.apply {
            // A non-blank key_url takes the same path as a successful scan. Because this runs in
            // onCreate, before the window gains focus, both offsets are still 0, so the views
            // simply appear without sliding.
            getString("key_url")?.apply {
                if (isNotBlank()) {
                    url = this
                    hideAddressInputButtons()
                    showAddressCompleteViews()
                }
            }
        }

    }

    /**
     * The scan button is re-enabled for every result, including a cancelled scan or another
     * request code. Only request code 114 with RESULT_OK and non-null data is read further.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val scanButton = findViewById<Button>(R.id.btn_scan)
        // 可以点击了
        scanButton.isEnabled = true
        if (requestCode == 114 && resultCode == RESULT_OK && data != null) {
            // This local url shadows the field, hence the this.url assignment below. A missing or
            // empty extra shows the retry toast and leaves the field unchanged.
            val url = data.getStringExtra("key_url") ?: ""
            if (url.isNotEmpty()) {
                this.url = url
                hideAddressInputButtons()
                showAddressCompleteViews()
            } else {
                showErrorToast("请扫码重试")
            }
        }
    }

    /**
     * Widths and laid-out positions (left, without the slide's translation) are zero until layout
     * has run, so the offsets are measured once the window has focus, and again each time focus
     * returns. Until then both stay 0 and the slide animations do not move anything. For a text
     * 200 px wide at left = 40, tvOkOffsetX = -240, which puts it fully past the left edge. For a
     * button at left = 900 on a 1080 px screen,
     * updateButtonOffsetX = 180, which puts its left edge on the right screen edge.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // 计算完成地址设置text, 向左移动需要的距离
            tvOkOffsetX =  -findViewById<TextView>(R.id.tv_ok).width.toFloat() - findViewById<TextView>(R.id.tv_ok).left

            // 更新按钮, 向右移动, 需要移动距离
            updateButtonOffsetX = ScreenUtils.getAppScreenWidth().toFloat() - findViewById<Button>(R.id.btn_update).left
        }
    }

    /**
     * The buttons are disabled before the fade so they cannot be tapped mid-animation. After the
     * 300 ms fade they become INVISIBLE, which keeps their space in the layout.
     */
    private fun hideAddressInputButtons() {
        findViewById<Button>(R.id.btn_scan).isEnabled = false
        findViewById<Button>(R.id.btn_paste).isEnabled = false

        // 将按钮隐藏
        val scanAlphaAnim = ObjectAnimator.ofFloat(findViewById<Button>(R.id.btn_scan), "alpha", 1f, 0f)
        val pasteAlphaAnim = ObjectAnimator.ofFloat(findViewById<Button>(R.id.btn_paste), "alpha", 1f, 0f)
        val buttonsDisplayAnim = AnimatorSet()
        buttonsDisplayAnim.playTogether(scanAlphaAnim, pasteAlphaAnim)
        buttonsDisplayAnim.duration = 300
        buttonsDisplayAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<Button>(R.id.btn_scan).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btn_paste).visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        buttonsDisplayAnim.start()
    }

    /**
     * Both views become visible at once, then slide from their offset positions back to
     * translationX 0, the reverse of the update click's slide-out. Update stays disabled until
     * onAnimationEnd, so it cannot be tapped while still moving.
     */
    private fun showAddressCompleteViews(){
        // 更新按钮显示出来
        findViewById<Button>(R.id.btn_update).visibility = View.VISIBLE

        // 完成地址设置text也显示出来
        findViewById<TextView>(R.id.tv_ok).visibility = View.VISIBLE

        // 完成地址设置向右移回, 更新按钮向左移回
        val tvOkAnim =
            ObjectAnimator.ofFloat(findViewById<TextView>(R.id.tv_ok), "translationX", tvOkOffsetX, 0f)
        val updateButtonAnim =
            ObjectAnimator.ofFloat(findViewById<Button>(R.id.btn_update), "translationX", updateButtonOffsetX, 0f)

        val animation = AnimatorSet()
        animation.playTogether(tvOkAnim, updateButtonAnim)
        animation.duration = 300

        // 动画结束后,开启更新按钮触摸事件
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<Button>(R.id.btn_update).isEnabled = true
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animation.start()
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
