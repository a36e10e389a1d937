/*
 * Shows the signed-in user's profile (avatar, name, company, app name and version) and handles the
 * screen's actions: opening the feedback and about screens, logging out, changing the avatar and
 * toggling location. A tap on the avatar asks for storage permission and opens a single-image
 * picker. The pick returns as request 101, which starts a crop into a new MediaStore URI. The crop
 * returns as request 102, which uploads the image and then saves the returned file name as the
 * avatar. The location switch drives permission requests 134 (fine and coarse) and 135
 * (background), whose answers end in AppSettingManager.locationEnabled, while userInfo,
 * headImageFile and cropUri carry state between these callbacks.
 */
package com.mirezo.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.mirezo.R
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.fliter.MediaSizeFilter
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.RequestBodyUtil
import com.mirezo.library.net.response.ImageUploadResponse
import com.mirezo.library.utils.AppSettingManager
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.createMediaStoreImageUri
import com.mirezo.library.utils.toFile
import com.mirezo.library.utils.startCropActivity
import com.mirezo.net.loginRegisterApi
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import cn.jpush.android.api.JPushInterface
import kotlinx.android.synthetic.main.activity_personal_center.*
import java.io.File
import java.util.EnumSet

class PersonalCenterActivity : BaseActivity(), View.OnClickListener {
    companion object {
        /**
         * Base for this screen's permission request codes: location uses defaultCode + 134 and the
         * background request defaultCode + 135, which with 0 are 134 and 135;
         * onRequestPermissionsResult matches the same sums, so changing this value moves both
         * sides together.
         */
        const val defaultCode = 0
    }

    /**
     * Read once when the activity is constructed; the !! throws if no user is stored, so this
     * screen may only be opened while logged in. The avatar flow updates and saves this same
     * object.
     */
    private var userInfo = UserInfoHolder.getUserInfo()!!
    /**
     * Upload source derived from cropUri; kept after a failed upload, deleted and cleared after a
     * successful one.
     */
    private var headImageFile: File? = null
    /**
     * MediaStore destination created for each new crop; the 102 branch reads it, and it is reset
     * to null after a successful upload.
     */
    private var cropUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        statusBarPadding = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_center)
        BarUtils.setStatusBarLightMode(this, false)
        BarUtils.setNavBarLightMode(this, true)
        // Offsets the custom action bar by the status bar height so it starts below the status
        // bar.
        customActionBar.layoutParams =
            (customActionBar.layoutParams as ConstraintLayout.LayoutParams).apply {
                topMargin = BarUtils.getStatusBarHeight()
            }
        ll_product_feedback.setOnClickListener(this)
        ll_about_mirezo.setOnClickListener(this)
        btn_logout.setOnClickListener(this)
        iv_head.setOnClickListener(this)
        loadHeadImage()
        tv_name.text = userInfo.info.name
        tv_company.text = userInfo.info.company
        tv_version.text = AppUtils.getAppName() + AppUtils.getAppVersionName()
        // The stored setting is applied while no listener is attached, so restoring it does not
        // start a permission request; the listener is attached only afterwards.
        swt_location.setOnCheckedChangeListener(null)
        swt_location.isChecked = AppSettingManager.locationEnabled
        swt_location.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Both fine and coarse must already be granted to enable location directly;
                // otherwise both are requested together and the setting is left to
                // onRequestPermissionsResult.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    AppSettingManager.locationEnabled = true
                } else {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ), defaultCode + 134
                    )
                }
            } else {
                // Also reached when code sets isChecked to false after a refusal, so every
                // programmatic switch-off clears the setting too.
                AppSettingManager.locationEnabled = false
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 101 is the code passed to forResult(101) in onClick; a cancelled pick (not RESULT_OK)
        // does nothing.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // The !! calls throw if the result carries no data or no selection list under this
            // key.
            val uriList = data!!.getParcelableArrayListExtra<Uri>("extra_result_selection")!!
            if (uriList.isNotEmpty()) {
                // maxSelectable(1) allows one image, so only the first URI is used.
                val uri = uriList.first()
                // A file kept from a failed upload belongs to the previous pick.
                headImageFile = null
                // The timestamped name gives each crop its own destination: mirezo_image_ followed
                // by the current milliseconds.
                cropUri = createMediaStoreImageUri(
                    fileName = "mirezo_image_${System.currentTimeMillis()}",
                    mimeType = "image/jpeg"
                )
                // The crop result comes back under request code 102, handled below, which reads
                // the image through cropUri.
                startCropActivity(this, uri, 1, 1, 300, 300, cropUri, 102)
            }
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            // The loader stays up across both network calls and is dismissed at each of the three
            // endings: upload failure, save failure or save success.
            MireZoLoader.show(this)
            // The file is derived from cropUri only when none is held. It is cleared after a
            // successful upload and when a new image is picked, so that image is the one sent.
            if (headImageFile == null) {
                headImageFile = toFile(cropUri!!)
            }
            val requestBody = RequestBodyUtil.buildAppUploadBody(headImageFile!!)
            ApiClient.getCommonApi().uploadImage(requestBody)
                .enqueue(object : CommonCallback<ImageUploadResponse>() {
                    override fun onSuccess(data: ImageUploadResponse) {
                        // The local crop file is no longer needed once the server holds it;
                        // clearing both fields means the next crop starts from a fresh URI and
                        // file.
                        FileUtils.delete(headImageFile)
                        headImageFile = null
                        cropUri = null
                        val fileName = data.fileName
                        // The upload only stores the image; the returned fileName is then sent
                        // separately to make it the user's avatar.
                        ApiClient.getCommonApi().saveAvatar(fileName)
                            .enqueue(object : CommonCallback<String>() {
                                override fun onSuccess(data: String) {
                                    showSuccessToast(data)
                                    MireZoLoader.dismissAll()
                                    LogUtils.dTag(simpleName, data)
                                    // The local copy is changed only after the server accepts the
                                    // avatar, then persisted and redisplayed through
                                    // loadHeadImage.
                                    userInfo.info.userHeadImg = fileName
                                    UserInfoHolder.saveUserInfo(userInfo)
                                    loadHeadImage()
                                }

                                override fun onError(exception: Exception) {
                                    LogUtils.eTag(
                                        simpleName,
                                        exception.message
                                    )
                                    exception.message?.let { showErrorToast(it) }
                                    MireZoLoader.dismissAll()
                                }
                            })
                    }

                    // On upload failure nothing is deleted, and a toast appears only when the
                    // exception carries a message.
                    override fun onError(exception: Exception) {
                        LogUtils.eTag(
                            simpleName,
                            exception.message
                        )
                        exception.message?.let { showErrorToast(it) }
                        MireZoLoader.dismissAll()
                    }

                })
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_product_feedback -> {
                ActivityUtils.startActivity(this, ProductFeedbackActivity::class.java)
            }
            R.id.ll_about_mirezo -> {
                ActivityUtils.startActivity(this, AboutMirezoActivity::class.java)
            }
            R.id.btn_logout -> {
                // Logout runs only after confirmation, and local state is cleared only when the
                // server accepts appQuit; on error the session stays as it is.
                showDialog(message = "请确定是否退出登录此账号", onPositiveClick = { _, _ ->
                    ApiClient.loginRegisterApi().appQuit().enqueue(object :
                        CommonCallback<String>() {
                        override fun onSuccess(data: String) {
                            showSuccessToast(data)
                            // Local teardown clears push tags, the token and the stored user
                            // before the login screen starts, and the location setting is reset to
                            // off.
                            JPushInterface.cleanTags(applicationContext, 0)
                            ApiClient.clearToken()
                            UserInfoHolder.clearUserInfo()
                            // 跳转登录页面
                            ActivityUtils.startActivity(this@PersonalCenterActivity, CheckPhoneActivity::class.java)
                            AppSettingManager.locationEnabled = false
                            // Finishing MainActivity and this screen removes both from the back
                            // stack behind the login page.
                            ActivityUtils.finishActivity(MainActivity::class.java)
                            ActivityUtils.finishActivity(this@PersonalCenterActivity)
                        }

                        override fun onError(exception: Exception) {
                            exception.message?.let { showErrorToast(it) }
                        }

                    })
                })
            }
            R.id.iv_head -> {
                // Storage permission gates the picker; the chosen image comes back through
                // onActivityResult with code 101, not through the selection listener.
                PermissionUtils.permission(PermissionConstants.STORAGE)
                    .callback { isAllGranted, granted, deniedForever, denied ->
                        val resultUris = mutableListOf<Uri>()
                        if (isAllGranted) {
                            // Only JPEG and PNG are offered, one image at most, filtered by
                            // MediaSizeFilter and shown in portrait.
                            Matisse.from(this@PersonalCenterActivity).choose(
                                EnumSet.of(MimeType.JPEG, MimeType.PNG)
                            ).theme(R.style.Matisse_Mirezo).showSingleMediaType(true).maxSelectable(1)
                                .addFilter(MediaSizeFilter())
                                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                                .thumbnailScale(0.6f)
                                .spanCount(4).imageEngine(GlideEngine())
                                .autoHideToolbarOnSingleTap(true)
                                .showPreview(true).setOnSelectedListener { uriList, _ ->
                                    resultUris.clear()
                                    resultUris.addAll(uriList)
                                }.forResult(101)
                        } else {
                            showErrorToast("拒绝权限将无法使用该功能")
                        }
                    }.request()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Result of the fine and coarse request; it is checked here and checked again after
            // this when block.
            defaultCode + 134 -> {
                // -1 is PackageManager.PERMISSION_DENIED, so no -1 means neither foreground
                // permission was refused.
                if (!grantResults.contains(-1)) {
                    // Background location is a separate permission from Android 10 (Q), so only
                    // there is the user asked about it. Declining, cancelling or already holding
                    // it enable location; only accepting without holding it sends request 135.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        showDialog(message = "是否授予APP处于后台时的定位权限", onNegativeClick = { _, _ ->
                            AppSettingManager.locationEnabled = true
                        }, onPositiveClick = { _, _ ->
                            if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(
                                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                    defaultCode + 135
                                )
                            } else {
                                AppSettingManager.locationEnabled = true
                            }
                        }, onCancel = {
                            AppSettingManager.locationEnabled = true
                        })
                    } else {
                        AppSettingManager.locationEnabled = true
                    }
                } else {
                    // Unchecking the switch re-enters its listener, which sets locationEnabled to
                    // false; the dialog then offers to open the app settings page.
                    swt_location.isChecked = false
                    showDialog(
                        message = "检测到您未授予定位权限, 是否跳转权限设置页面去开启",
                        onPositiveClick = { _, _ ->
                            PermissionUtils.launchAppDetailsSettings()
                        },
                    )
                }
            }
            // The background permission is requested alone, so a refusal is its only result; an
            // interrupted request has none. Location stays enabled either way.
            defaultCode + 135 -> {
                if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                    showErrorToast("拒绝授予后台位置权限,单兵只会在使用期间使用位置")
                }
                AppSettingManager.locationEnabled = true
            }
        }
        // Second pass over the 134 result, which skips any background entry and decides from the
        // other permissions alone. With fine granted and coarse denied, isAllGranted becomes false
        // and the switch is turned off. With both granted, locationEnabled is set true at once,
        // before the background dialog above is answered.
        if (requestCode == defaultCode + 134) {
            // a refused background location permission does not turn the switch off
            var isAllGranted = true
            grantResults.forEachIndexed { index, result ->
                if (result != PackageManager.PERMISSION_GRANTED && permissions[index] != Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                    isAllGranted = false
                }
            }
            if (isAllGranted) {
                AppSettingManager.locationEnabled = true
            } else {
                swt_location.isChecked = false
            }
        }
    }

    /**
     * Loads the stored avatar value through Glide, showing the default head image while loading
     * and on failure, and cross-fading when the image arrives.
     */
    private fun loadHeadImage() {
        Glide.with(this).load(userInfo.info.userHeadImg)
            .placeholder(R.drawable.ic_default_head)
            .error(R.drawable.ic_default_head).transition(DrawableTransitionOptions.withCrossFade())
            .into(iv_head)
    }
}
