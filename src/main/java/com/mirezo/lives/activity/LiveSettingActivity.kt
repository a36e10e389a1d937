/*
 * Lets the user pick a push platform, resolution, orientation and local recording before a live
 * push, restoring these choices from a disk cache and saving them on submit. Radio group changes
 * go through onCheckedChanged into the platform, resolution and orientation fields. The custom URL
 * panel is inflated lazily, added to or removed from rootLayout, and writes its text into
 * publishUrl through a TextWatcher. On the complete button, PLATFORM_GDY fetches a push URL from
 * the server while the custom platform checks the typed URL. Both then go through
 * requestPermissionsAndPublish, and startPushActivity passes every setting to the push screen and
 * finishes this one.
 */
package com.mirezo.lives.activity

import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.RadioGroup
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.lcps.activity.QrCodeScanActivity
import com.mirezo.lives.R
import com.mirezo.lives.net.livesPushApi
import kotlinx.android.synthetic.main.activity_live_setting.*
import kotlinx.android.synthetic.main.layout_custom_platform.view.*

class LiveSettingActivity : BaseActivity(), RadioGroup.OnCheckedChangeListener {
    // Cached by getRecordableHours and re-read with restat on later calls;
    // requestPermissionsAndPublish reads it for the low-space check.
    private var storageStat: StatFs? = null

    // Named disk cache that holds the settings as strings under the KEY_ constants, so they
    // survive between launches.
    private val diskUtils by lazy { CacheDiskUtils.getInstance("liveSetting") }
    // Push URL passed in by the caller; empty when the extra is missing, which onCreate reads as
    // "no preset URL".
    private val rtmpUrl by lazy { intent.extras?.getString("key_url") ?: "" }
    // Inflated on first access, which happens in onCheckedChanged for either platform button,
    // because removeView also reads it. Its setText at the end fires the TextWatcher, so
    // publishUrl holds the prefilled URL even before the user types.
    private val customPlatformView by lazy {
        val customPlatform =
            layoutInflater.inflate(
                R.layout.layout_custom_platform,
                rootLayout,
                false
            )
        customPlatform.et_custom_rtmp.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This watcher is the only place the custom URL reaches publishUrl; paste, scan
                // and prefill all go through setText on this field.
                publishUrl = s?.toString() ?: ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Length minus replaced chars plus inserted chars is the length after the edit;
                // e.g. 1020 chars with 4 typed gives 1024, which shows the toast. It only warns
                // and does not block the text.
                if ((s?.length ?: 0) - count + after >= 1024) {
                    showErrorToast("已达到输入上限")
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        customPlatform.tv_paste.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            var clipText = ""
            val clipData = clipboard.primaryClip
            // Only the first clip item is used, and coerceToText turns non-text items such as URIs
            // into text.
            if (clipData != null && clipData.itemCount > 0) {
                clipText = clipData.getItemAt(0).coerceToText(this).toString()
            }
            // A blank clip leaves the field unchanged, so a whitespace-only clipboard cannot wipe
            // a URL already typed.
            if (clipText.isBlank()) {
                showErrorToast("剪贴板内容为空")
            } else {
                customPlatform.et_custom_rtmp.setText(clipText)
            }
        }
        customPlatform.ib_scan.setOnClickListener {
            PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(object : PermissionUtils.SingleCallback {
                    override fun callback(
                        isAllGranted: Boolean,
                        granted: MutableList<String>,
                        deniedForever: MutableList<String>,
                        denied: MutableList<String>
                    ) {
                        // The scanner is opened only with camera permission; its result comes back
                        // in onActivityResult under CODE_CUSTOM_URL_SCAN.
                        if (isAllGranted) {
                            ActivityUtils.startActivityForResult(
                                this@LiveSettingActivity,
                                QrCodeScanActivity::class.java,
                                CODE_CUSTOM_URL_SCAN
                            )
                        } else {
                            showErrorToast("拒绝权限将无法使用该功能")
                        }
                    }
                }).request()
        }
        // A URL from the caller takes priority over the last saved custom URL.
        val customSourceUrl =
            if (rtmpUrl.isNotEmpty()) rtmpUrl else diskUtils.getString(
                KEY_PUBLISH_URL,
                ""
            )
        customPlatform.et_custom_rtmp.setText(customSourceUrl)
        customPlatform
    }
    private var localRecording = false
    private var resolution = RESOLUTION_720P
    private var orientation = ORIENTATION_PORTRAIT
    private var platform = PLATFORM_GDY
    private var publishUrl = ""

    // force is true only for the custom platform, so a server-issued URL never overwrites the
    // saved custom URL; the other settings are always written.
    private fun saveSettings(force: Boolean) {
        if (force) {
            diskUtils.put(KEY_PUBLISH_URL, publishUrl)
        }
        diskUtils.put(KEY_PLATFORM, platform.toString())
        diskUtils.put(KEY_ORIENTATION, orientation.toString())
        diskUtils.put(KEY_RESOLUTION, resolution.toString())
        diskUtils.put(KEY_LOCAL_RECORDING, if (localRecording) "1" else "0")
    }

    private fun updateLocalRecording(isChecked: Boolean) {
        this.localRecording = isChecked
        if (isChecked) {
            // getRecordableHours also fills storageStat, so once recording is on, the low-space
            // check has stats to read.
            tv_local_record_info.text = "剩余存储空间可录制约${getRecordableHours()}"
        } else {
            tv_local_record_info.text = ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanned text goes through setText, so the TextWatcher updates publishUrl; a missing
        // extra clears the field.
        if (requestCode == CODE_CUSTOM_URL_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            customPlatformView.findViewById<EditText>(R.id.et_custom_rtmp).setText(data.getStringExtra("key_url")?:"")
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.rb_platform_gdy -> {
                platform = PLATFORM_GDY
                //自定义平台
                rootLayout.removeView(customPlatformView)
            }
            R.id.rb_platform_customize -> {
                platform = PLATFORM_OTHER_LIVE
                //自定义平台 (RadioGroup.check reports the same id more than once)
                if (customPlatformView.parent == null)
                    // Index 3 places the panel at a fixed child position in rootLayout; the
                    // LayoutTransition set in onCreate animates it in and out.
                    rootLayout.addView(customPlatformView, 3)
            }
            R.id.rb_resolution_360p -> {
                this.resolution = RESOLUTION_640X360
            }
            R.id.rb_resolution_720p -> {
                this.resolution = RESOLUTION_720P
            }
            R.id.rb_resolution_1080p -> {
                this.resolution = RESOLUTION_1920X1080
            }
            R.id.rb_portrait -> {
                this.orientation = ORIENTATION_PORTRAIT
            }
            R.id.rb_landscape -> {
                this.orientation = ORIENTATION_LANDSCAPE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_setting)
        rg_live_platform.setOnCheckedChangeListener(this)
        rg_video_quality.setOnCheckedChangeListener(this)
        rg_video_orientation.setOnCheckedChangeListener(this)
        // Both branches only set state and call requestPermissionsAndPublish; the push screen
        // opens asynchronously after permissions are answered.
        btn_complete_setting.setOnClickListener {
            if (platform == PLATFORM_GDY) {
                MireZoLoader.show(this)
                // The loader is dismissed in both callbacks so it cannot stay on screen after the
                // request ends.
                ApiClient.livesPushApi.getRtmpUrl().enqueue(object :
                    CommonCallback<String>() {
                    override fun onError(e: Exception) {
                        e.message?.let {
                            showErrorToast(it)
                        }
                        MireZoLoader.dismissAll()
                    }

                    override fun onSuccess(data: String) {
                        MireZoLoader.dismissAll()
                        LogUtils.dTag(tag, data)
                        publishUrl = data
                        // Rejects both a blank reply and the literal text "null".
                        if (publishUrl.isNotBlank() && publishUrl != "null") {
                            if (publishUrl == "null") {
                                showErrorToast("服务器返回推流地址为'null'")
                            } else {
                                requestPermissionsAndPublish()
                                // saveSettings runs right after the permission request is sent, so
                                // settings are stored even if the user later denies permissions.
                                saveSettings(false)
                            }
                        } else {
                            showErrorToast("服务器返回推流地址为空")
                        }
                    }
                })
            } else {
                // 不能有空格
                publishUrl = publishUrl.replace("(\\s)".toRegex(), "")
                if (publishUrl.isBlank() || !publishUrl.startsWith("rtmp://")) {
                    showErrorToast("请配置正确的rtmp地址")
                } else {
                    requestPermissionsAndPublish()
                    saveSettings(true)
                }
            }
        }
        // LayoutTransition runs a clone of each animator on the child being added or removed, so
        // only the custom panel scales and fades. Adding starts after a 300 ms delay; removal
        // starts at once.
        rootLayout.layoutTransition = LayoutTransition()
            .also {
                //出现动画
                val pvhInScaleY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
                val pvhInAlpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
                val animIn =
                    ObjectAnimator.ofPropertyValuesHolder(rootLayout, pvhInScaleY, pvhInAlpha)
                it.setAnimator(LayoutTransition.APPEARING, animIn)
                it.setDuration(LayoutTransition.APPEARING, 300)
                it.setStartDelay(LayoutTransition.APPEARING, 300)
                //消失动画
                val pvhOutScaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0f)
                val pvhOutAlpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
                val anim =
                    ObjectAnimator.ofPropertyValuesHolder(rootLayout, pvhOutScaleY, pvhOutAlpha)
                it.setAnimator(LayoutTransition.DISAPPEARING, anim)
                it.setDuration(LayoutTransition.DISAPPEARING, 300)
                it.setStartDelay(LayoutTransition.DISAPPEARING, 0)
            }
        // Saved values outside the known range fall back to the default; e.g. a stored 7 for
        // platform exceeds PLATFORM_OTHER_LIVE (6) and becomes PLATFORM_GDY.
        this@LiveSettingActivity.platform =
            diskUtils.getString(
                KEY_PLATFORM,
                PLATFORM_GDY.toString()
            ).toInt().let {
                if (PLATFORM_GDY > it || PLATFORM_OTHER_LIVE < it) PLATFORM_GDY else it
            }

        this@LiveSettingActivity.orientation =
            diskUtils.getString(
                KEY_ORIENTATION,
                ORIENTATION_PORTRAIT.toString()
            ).toInt().let {
                if (ORIENTATION_PORTRAIT > it || ORIENTATION_LANDSCAPE < it) ORIENTATION_PORTRAIT else it
            }

        this@LiveSettingActivity.resolution =
            diskUtils.getString(
                KEY_RESOLUTION,
                RESOLUTION_720P.toString()
            ).toInt().let {
                if (RESOLUTION_640X360 > it || RESOLUTION_1920X1080 < it) RESOLUTION_720P else it
            }
        // The saved switch state is applied before the listener is attached, so setting isChecked
        // here does not call updateLocalRecording a second time.
        updateLocalRecording(diskUtils.getString(KEY_LOCAL_RECORDING, "0") == "1")
        swt_local_recording.isChecked = localRecording
        swt_local_recording.setOnCheckedChangeListener { _, isChecked ->
            updateLocalRecording(isChecked)
        }

        // A caller URL forces the custom platform regardless of the saved choice. Each check()
        // call runs onCheckedChanged, because the listeners were attached above.
        if (rtmpUrl.isEmpty()) {
            when (platform) {
                PLATFORM_GDY -> rg_live_platform.check(R.id.rb_platform_gdy)
                PLATFORM_OTHER_LIVE -> rg_live_platform.check(R.id.rb_platform_customize)
            }
        } else {
            rg_live_platform.check(R.id.rb_platform_customize)
        }


        when (orientation) {
            ORIENTATION_PORTRAIT -> rg_video_orientation.check(R.id.rb_portrait)
            ORIENTATION_LANDSCAPE -> rg_video_orientation.check(R.id.rb_landscape)
        }

        when (resolution) {
            RESOLUTION_640X360 -> rg_video_quality.check(R.id.rb_resolution_360p)
            RESOLUTION_720P -> rg_video_quality.check(R.id.rb_resolution_720p)
            RESOLUTION_1920X1080 -> rg_video_quality.check(R.id.rb_resolution_1080p)
        }
    }

    // Refreshes the free-space estimate, because storage may have changed while the screen was in
    // the background.
    override fun onResume() {
        super.onResume()
        if (localRecording) {
            tv_local_record_info.text = "剩余存储空间可录制约${getRecordableHours()}"
        }
    }


    // Hours come from free bytes divided by 436906 and then by 7200; e.g. 3,145,723,200 bytes
    // gives 7200, then 1.0, shown as "1.0小时". Anything under 0.1 is shown as 0 hours.
    private fun getRecordableHours(): String {
        var stat = storageStat
        if (stat == null) {
            stat = StatFs(externalCacheDir?.path)
            storageStat = stat
        } else {
            stat.restat(externalCacheDir?.path)
        }
        return (stat.availableBytes.toDouble() / 436906 / 7200).let {
            if (it < 0.1f) {
                "0小时"
            } else {
                String.format("%.1f小时", it)
            }
        }
    }

    private fun requestPermissionsAndPublish() {
        // Guards both paths, since the server path and the custom path each set publishUrl before
        // calling this.
        if (publishUrl.isBlank()) {
            showErrorToast("信源异常")
            return
        }
        when {
            // Storage permission is requested only on SDK 28 or lower and only when recording;
            // otherwise camera and microphone are enough.
            Build.VERSION.SDK_INT <= 28 && localRecording -> {
                PermissionUtils.permission(
                    PermissionConstants.CAMERA,
                    PermissionConstants.MICROPHONE,
                    PermissionConstants.STORAGE
                )
            }
            else -> {
                PermissionUtils.permission(
                    PermissionConstants.CAMERA,
                    PermissionConstants.MICROPHONE
                )
            }
        }.callback(object : PermissionUtils.SingleCallback {
            override fun callback(
                isAllGranted: Boolean,
                granted: MutableList<String>,
                deniedForever: MutableList<String>,
                denied: MutableList<String>
            ) {
                if (isAllGranted) {
                    if (localRecording) {
                        val stat = storageStat
                        // The expression stays an Int until the final 1024L, so the limit is
                        // 2,147,483,648 bytes with no overflow. It uses the stats from the last
                        // getRecordableHours call rather than a fresh read.
                        if (stat != null && stat.availableBytes <= 2 * 1024 * 1024 * 1024L) {
                            // Either dialog button proceeds to the push screen; the choice only
                            // sets whether it records.
                            showDialog(
                                message = "剩余存储空间较低是否仍开启录制?",
                                positiveText = "开启录制",
                                negativeText = "关闭录制",
                                onPositiveClick = { _, _ -> startPushActivity(true) },
                                onNegativeClick = { _, _ -> startPushActivity(false) })
                        } else {
                            startPushActivity(localRecording)
                        }
                    } else {
                        startPushActivity(localRecording)
                    }
                } else {
                    showErrorToast("拒绝权限将无法使用该功能")
                }
            }
        }).request()
    }

    private fun startPushActivity(isLocalRecording: Boolean) {
        // Orientation is carried by which activity opens rather than as an extra; any value other
        // than landscape opens the portrait screen.
        val activity = when (orientation) {
            ORIENTATION_LANDSCAPE -> LivePushLandscapeActivity::class.java
            else -> LivePushPortraitActivity::class.java
        }
        val intent = Intent(this, activity)
        intent.putExtra(KEY_PLATFORM, platform)
        intent.putExtra(KEY_RESOLUTION, resolution)
        intent.putExtra(KEY_PUBLISH_URL, publishUrl)
        // The dialog choice is passed here, which may differ from the saved localRecording
        // setting.
        intent.putExtra(KEY_LOCAL_RECORDING, isLocalRecording)
        ActivityUtils.startActivity(intent)
        // This screen is finished, so back from the push screen does not return here.
        ActivityUtils.finishActivity(this)
    }

    // Extras use the same keys as the disk cache. The range checks in onCreate rely on each group
    // being contiguous (5–6, 11–13, 21–22), so a new value must extend a range or it will be reset
    // to the default.
    companion object {
        private const val KEY_PUBLISH_URL = "key_publish_url"
        private const val KEY_PLATFORM = "key_platform"
        private const val KEY_ORIENTATION = "key_orientation"
        private const val KEY_RESOLUTION = "key_resolution"
        private const val KEY_LOCAL_RECORDING = "key_local_recording"
        private const val CODE_CUSTOM_URL_SCAN = 113

        private const val PLATFORM_GDY = 5
        private const val PLATFORM_OTHER_LIVE = 6
        private const val RESOLUTION_640X360 = 11
        private const val RESOLUTION_720P = 12
        private const val RESOLUTION_1920X1080 = 13
        private const val ORIENTATION_PORTRAIT = 21
        private const val ORIENTATION_LANDSCAPE = 22
    }
}
