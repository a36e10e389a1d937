/*
 * Handles the permission result for recording a video: if any permission is refused it shows a
 * toast and stops, otherwise it prepares an output Uri, stores it in activity.videoUri and
 * launches the system video capture. Below Android Q the Uri comes from a new .mp4 file in the
 * app's external pictures directory. From Q on, it comes from a MediaStore video row placed under
 * DCIM/exampleapp.
 */
package com.mirezo.teletext.activity

import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.UriUtils
import com.blankj.utilcode.util.Utils
import java.io.File

/**
 * 权限申请结果回调：授权后创建视频输出地址并启动录像
 */
internal class TakeVideoPermissionCallback(val activity: TeletextRoomActivity) : PermissionUtils.SingleCallback {
    override fun callback(
        isAllGranted: Boolean,
        granted: MutableList<String>,
        deniedForever: MutableList<String>,
        denied: MutableList<String>
    ) {
        // Any denied permission, including one denied forever, returns here, so videoUri is left
        // unchanged and no capture starts.
        if (!isAllGranted) {
            activity.showToast("拒绝权限将无法使用该功能")
            return
        }
        // Used only as the MediaStore display name; the file branch builds its own name from a
        // second timestamp read.
        val timeStamp: String = "video" + System.currentTimeMillis()
        activity.videoUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val file = File(
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "video" + System.currentTimeMillis() + ".mp4"
            )
            // Creates the empty target file first, then file2Uri turns it into the Uri passed as
            // EXTRA_OUTPUT.
            FileUtils.createOrExistsFile(file)
            UriUtils.file2Uri(file)
        } else {
            val contentResolver = Utils.getApp().contentResolver
            val uri = MediaStore.Video.Media.getContentUri(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                } else {
                    "external"
                }
            )
            // 设置视频参数
            val values = ContentValues()
            values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, timeStamp)
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/3gpp")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(
                    MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM + File.separator + "exampleapp"
                )
            }
            // The Uri returned by insert is the value of this branch and becomes videoUri; insert
            // can return null.
            contentResolver.insert(uri, values)
        }
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.videoUri)
        // Request code 105 lets the activity recognise this capture's result.
        ActivityUtils.startActivityForResult(activity, intent, 105)
    }
}
