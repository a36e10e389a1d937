/*
 * Lets the user create a new picture-text live room or edit an existing one, depending on the
 * "key_action" extra. Picking a cover runs as a chain: a storage permission check, a Matisse
 * picker (request 101), then a crop into a new MediaStore entry (request 102), whose result is
 * previewed with Glide. On submit, a newly cropped cover is uploaded first and its local file
 * deleted, and the returned file name goes to createLive or updateLive. An edit with no new cover
 * sends the old cover URL straight to updateLive. A loader is shown before the network calls and
 * dismissed in their callbacks, and success sets RESULT_OK and finishes.
 */
package com.mirezo.teletext.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.fliter.MediaSizeFilter
import com.mirezo.library.fliter.NoEmojiFilter
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.RequestBodyUtil
import com.mirezo.library.net.response.ImageUploadResponse
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.utils.createMediaStoreImageUri
import com.mirezo.library.utils.resolveUploadFile
import com.mirezo.library.utils.startCropActivity
import com.mirezo.library.widget.CustomActionBar
import com.mirezo.teletext.R
import com.mirezo.teletext.net.teletextApi
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

class CreateTeletextRoomActivity : BaseActivity() {
    companion object

    /**
     * Id of the room being edited, read from the extras in onCreate; it stays 0 for a new room and
     * is only sent with updateLive.
     */
    private var roomId: Int = 0
    /**
     * Set only when a crop succeeds; on submit, null means there is nothing to upload.
     */
    private var coverUri: Uri? = null
    // Where the crop in progress writes; it becomes coverUri only once that crop succeeds.
    private var cropUri: Uri? = null
    /**
     * Read lazily from the launching intent; when the extra is absent it is an empty string, which
     * matches neither branch in onCreate.
     */
    private val action: String by lazy {
        intent.getStringExtra("key_action") ?: ""
    }

    /**
     * Cover of the room being edited; it stays empty for a new room and is sent unchanged when an
     * edit picks no new cover.
     */
    private var coverUrl = ""

    /**
     * Handles both steps of picking a cover: 101 is the picker's result and 102 is the crop's
     * result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            // The picker allows one selection, so only the first Uri is used.
            val uris = data.getParcelableArrayListExtra<Uri>("extra_result_selection")
            if (!uris.isNullOrEmpty()) {
                val uri = uris[0]
                // Each crop gets a new timestamped MediaStore entry, and the crop writes into
                // cropUri.
                cropUri = createMediaStoreImageUri("mirezo_image_${System.currentTimeMillis()}", "image/jpeg")
                // The pairs 16, 9 and 640, 360 have the same ratio, and the crop result comes back
                // under request code 102.
                startCropActivity(this, uri, 16, 9, 640, 360, cropUri, 102)
            }
        } else if (requestCode == 102) {
            // A cancelled crop keeps the cover cropped before, if any, as it is still shown.
            if (resultCode == Activity.RESULT_OK) {
                // The preview below loads this new Uri, replacing whatever cover was shown.
                coverUri = cropUri
                Glide.with(this)
                    .load(coverUri)
                    .centerCrop()
                    .transform(RoundedCorners(resources.getDimensionPixelSize(R.dimen.dp_4)))
                    .into(findViewById<ImageView>(R.id.iv_cover))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_teletext_live)
        when (action) {
            "action_new" -> findViewById<CustomActionBar>(R.id.action_bar).title = "新建图文直播"
            "action_edit" -> {
                findViewById<CustomActionBar>(R.id.action_bar).title = "编辑图文直播"
                // If the bundle is missing, roomId stays 0 and coverUrl stays empty, while the
                // title bar still reads as editing.
                val extras = intent.getBundleExtra("key_extras")
                if (extras != null) {
                    roomId = extras.getInt("key_id")
                    coverUrl = extras.getString("key_cover", "")
                    findViewById<EditText>(R.id.et_teletext_title).setText(extras.getString("key_title", ""))
                    // Set by hand because the TextWatcher that keeps this counter current is only
                    // added at the end of onCreate, so the setText above does not update it.
                    findViewById<TextView>(R.id.tv_word_remaining).text =
                        "${findViewById<EditText>(R.id.et_teletext_title).text.length} / 60"
                    Glide.with(this).load(coverUrl).transform(
                        CenterCrop(), RoundedCorners(resources.getDimensionPixelSize(R.dimen.dp_4))
                    ).into(findViewById<ImageView>(R.id.iv_cover))
                }
            }
        }

        findViewById<ImageView>(R.id.iv_choose_cover).setOnClickListener {
            // The picker opens only once every requested permission is granted; otherwise an error
            // toast is shown.
            PermissionUtils.permission("STORAGE").callback(PermissionUtils.SingleCallback { isAllGranted, _, _, _ ->
                if (isAllGranted) {
                    val mSelected = ArrayList<Uri>()
                    // Offers one JPEG or PNG image, filtered by MediaSizeFilter, and returns it to
                    // onActivityResult under request code 101.
                    Matisse.from(this)
                        .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                        .maxSelectable(1)
                        .spanCount(4)
                        .addFilter(
                            MediaSizeFilter()
                        )
                        .imageEngine(GlideEngine())
                        .showPreview(true)
                        .autoHideToolbarOnSingleTap(true)
                        .theme(R.style.Matisse_Mirezo)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        .thumbnailScale(0.6f)
                        .showSingleMediaType(true)
                        .setOnSelectedListener { uris, _ ->
                            mSelected.clear()
                            mSelected.addAll(uris)
                        }.forResult(101)
                } else {
                    showErrorToast("拒绝权限将无法使用该功能")
                }
            }).request()
        }
        // New rooms need both a cover and a title, while edits need only a title. The checks run
        // in order, so the first failing one shows its toast and stops the submit.
        findViewById<Button>(R.id.btn_complete_setting).setOnClickListener {
            val title = findViewById<EditText>(R.id.et_teletext_title).text.toString()
            if (action == "action_new") {
                // For example, with no cover and an empty title the combined message is shown, not
                // the cover-only one.
                if (coverUri == null && title.isBlank()) {
                    showErrorToast("请配置图文直播间信息")
                    return@setOnClickListener
                } else if (coverUri == null) {
                    showErrorToast("请配置封面信息")
                    return@setOnClickListener
                }
            }
            if (title.isBlank()) {
                showErrorToast("请配置标题信息")
            } else {
                // The loader stays up until one of the callbacks below dismisses it.
                MireZoLoader.instance.show(this)
                // Editing without a new cover keeps the existing cover URL
                if (action == "action_edit" && coverUri == null) {
                    // The title and the cover URL from the extras are sent as they are, with the
                    // stored roomId.
                    teletextApi(
                        ApiClient.instance
                    ).updateLive(title, coverUrl, roomId).enqueue(object : CommonCallback<String>() {
                        override fun onSuccess(t: String) {
                            MireZoLoader.instance.dismissAll()
                            setResult(Activity.RESULT_OK)
                            finish()
                        }

                        override fun onError(e: Exception) {
                            e.message?.let { msg -> showErrorToast(msg) }
                            MireZoLoader.instance.dismissAll()
                        }
                    })
                } else {
                    // Reached for a new room, which is certain to have a cover after the checks
                    // above, or for an edit that picked a new cover. The picked Uri is turned into
                    // a file for the multipart upload body.
                    val file = coverUri!!.resolveUploadFile()
                    ApiClient.instance.commonApi.uploadImage(
                        RequestBodyUtil.instance.buildUploadBody(file!!)
                    ).enqueue(object : CommonCallback<ImageUploadResponse>() {
                        override fun onSuccess(t: ImageUploadResponse) {
                            // The local cropped file is deleted only after a successful upload,
                            // and the result is only logged. After a failed upload the file is
                            // kept.
                            val success = FileUtils.delete(file)
                            LogUtils.eTag(simpleName, "照片删除是否成功: $success")
                            when (action) {
                                "action_new" -> {
                                    // The server's file name for the uploaded cover, not the local
                                    // Uri, identifies the cover for the room.
                                    teletextApi(ApiClient.instance).createLive(
                                        title, t.fileName
                                    ).enqueue(object : CommonCallback<String>() {
                                        override fun onSuccess(t: String) {
                                            MireZoLoader.instance.dismissAll()
                                            setResult(Activity.RESULT_OK)
                                            finish()
                                        }

                                        override fun onError(e: Exception) {
                                            e.message?.let { msg -> showErrorToast(msg) }
                                            MireZoLoader.instance.dismissAll()
                                        }
                                    })
                                }
                                "action_edit" -> {
                                    // Same update as the no-new-cover path, but with the newly
                                    // uploaded file name in place of the old URL.
                                    teletextApi(ApiClient.instance).updateLive(
                                        title, t.fileName, roomId
                                    ).enqueue(object : CommonCallback<String>() {
                                        override fun onSuccess(t: String) {
                                            MireZoLoader.instance.dismissAll()
                                            setResult(Activity.RESULT_OK)
                                            finish()
                                        }

                                        override fun onError(e: Exception) {
                                            e.message?.let { msg -> showErrorToast(msg) }
                                            MireZoLoader.instance.dismissAll()
                                        }
                                    })
                                }
                            }
                        }

                        // The loader is dismissed and the screen stays open, so the user can
                        // submit again.
                        override fun onError(e: Exception) {
                            MireZoLoader.instance.dismissAll()
                            e.message?.let { msg -> showErrorToast(msg) }
                            LogUtils.eTag(simpleName, e.toString())
                        }
                    })
                }
            }
        }

        // Warns when an edit would bring the title to the 60-character cap, and keeps the counter
        // below it current.
        findViewById<EditText>(R.id.et_teletext_title).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // The length the text will have: typing one character into 59 gives 59 - 0 + 1 =
                // 60 and shows the warning. This is the same 60 as the LengthFilter cap.
                if ((s?.length ?: 0) - count + after >= 60) {
                    showErrorToast("所输入标题超过上限")
                }
            }

            // Nothing to do here; the counter is refreshed in afterTextChanged.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against the cap, for example "12 / 60".
                findViewById<TextView>(R.id.tv_word_remaining).text = "${s?.length ?: 0} / 60"
            }

        })
        // Set after the edit prefill in onCreate, so they limit later input; LengthFilter stops
        // the title at 60 characters, and NoEmojiFilter is added as well.
        findViewById<EditText>(R.id.et_teletext_title).filters =
            arrayOf(InputFilter.LengthFilter(60), NoEmojiFilter())
    }
}
