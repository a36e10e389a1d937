/*
 * A test screen: its one button opens ReviewVideoActivity on a fixed stream address, and a nested
 * permission callback opens an image picker once permissions are granted.
 */
package com.mirezo.library.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.widget.Button

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.mirezo.library.R
import com.mirezo.library.fliter.MediaSizeFilter
import com.mirezo.library.net.ServerAddress
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.SelectionCreator
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.SelectionSpec
import com.zhihu.matisse.listener.OnSelectedListener

class MyTestActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        findViewById<Button>(R.id.btn_1).setOnClickListener {
            // The address goes through ServerAddress.rewrite before it is parsed into a Uri, and
            // key_is_only_review is passed as true.
            ActivityUtils.startActivity(Intent(this, ReviewVideoActivity::class.java).apply {
                putExtra("key_uri", Uri.parse(ServerAddress.rewrite("http://stream.example/live/test_channel.m3u8")))
                putExtra("key_is_only_review", true)
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Meant to be passed to a PermissionUtils request; when every permission is granted, it
     * configures and launches a Matisse picker for up to 2 JPEG or PNG images in a 4-column grid,
     * and otherwise it shows a toast.
     */
    class OpenAlbumCallback(private val activity: MyTestActivity) : PermissionUtils.SingleCallback {
        override fun callback(isAllGranted: Boolean, granted: List<String>, deniedForever: List<String>, denied: List<String>) {
            // Captured by the selection listener, which replaces its contents on every selection
            // change; for example, picking a second image leaves both uris in it.
            val uriList: MutableList<Uri> = mutableListOf()

            when (isAllGranted) {
                true -> {
                    val creator: SelectionCreator = Matisse.from(activity)
                            .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                    // Theme, single media type, toolbar hiding, portrait orientation, Glide
                    // thumbnails and preview are set directly on the shared SelectionSpec
                    // instance, and they must be in place before forResult launches the picker.
                    val spec = SelectionSpec.getInstance()
                    spec.themeId = R.style.Matisse_Mirezo
                    creator.spanCount(4)
                    creator.maxSelectable(2)
                    creator.addFilter(MediaSizeFilter())
                    spec.showSingleMediaType = true
                    spec.autoHideToobar = true
                    spec.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    // Thumbnails are drawn at 0.6 of their grid cell size.
                    creator.thumbnailScale(0.6f)
                    spec.imageEngine = GlideEngine()
                    spec.showPreview = true
                    spec.onSelectedListener = OnSelectedListener { uris, _ ->
                        uriList.clear()
                        uriList.addAll(uris)
                    }
                    // Launches the picker from the activity with request code 101, so its result
                    // arrives in that activity's onActivityResult.
                    creator.forResult(101)
                }
                else -> {
                    // Any denied permission leaves the picker closed and says why.
                    activity.showErrorToast("拒绝权限将无法使用该功能")
                }
            }

        }
    }

}
