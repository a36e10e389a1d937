/*
 * Renders one upload task as a swipeable list row. setUploaderScope binds an UploadScope and fills
 * in the name, progress, size and cover, wires up the stop button, applies the current status and
 * then registers a MediaUploadCallback on the scope. Later status, progress and error events
 * arrive through that callback and redraw the row. Taps on the content pause or resume the task
 * through MediaUploaderManager, keyed by the scope's destDir. Status 5 detaches the callback and
 * passes the row to taskDoneCallback. uploaderScope is lateinit, so setUploaderScope must run
 * before any state update.
 */
package com.mirezo.upload.widget

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.mirezo.library.utils.ClickUtils
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.upload.R
import com.mirezo.upload.net.MediaUploadCallback
import com.mirezo.upload.net.MediaUploaderManager
import com.mirezo.upload.net.UploadScope
import com.mcxtzhang.swipemenulib.SwipeMenuLayout
import kotlinx.android.synthetic.main.view_media_upload.view.*
import java.io.File

/**
 * 上传列表
 */
@SuppressLint("UseCompatLoadingForDrawables")
class MediaUploaderView(
    context: Context,
    attrs: AttributeSet?
) : SwipeMenuLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_media_upload, this)
        // A fixed 88dp row height with 10dp side margins and 8dp vertical margins, used when a
        // parent adds the view without supplying its own params.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context.resources.getDimensionPixelSize(R.dimen.dp_88)
        ).apply {
            setMargins(
                context.resources.getDimensionPixelSize(R.dimen.dp_10),
                context.resources.getDimensionPixelSize(R.dimen.dp_8),
                context.resources.getDimensionPixelSize(R.dimen.dp_10),
                context.resources.getDimensionPixelSize(R.dimen.dp_8)
            )
        }
        // Enables left swiping on this SwipeMenuLayout to reveal the row's menu, with the isIos
        // option turned off.
        isIos = false
        isLeftSwipe = true
        setSwipeEnable(true)
    }

    // Exposed publicly so the view can be attached/detached from outside
    public override fun attachViewToParent(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // Delegates unchanged; the only difference from ViewGroup's protected version is the
        // public visibility.
        super.attachViewToParent(child, index, params)
    }

    public override fun detachViewFromParent(child: View?) {
        super.detachViewFromParent(child)
    }

    /**
     * Maps the integer status to the icon, bar color, info text and click behavior; values outside
     * 0 to 5 change nothing. Each branch sets only some views, so the others keep their previous
     * content; for example, tv_progress survives a pause.
     */
    fun updateState(newState: Int) {
        when (newState) {
            // waiting, task still being generated
            0 -> {
                iv_action_icon.setImageResource(R.drawable.ic_wait)
                progress_bar.progressDrawable = context.getDrawable(R.drawable.upload_progress_blue)
                // Stops a listener set by an earlier uploading or paused state from firing while
                // the task is not running.
                cl_content.isClickable = false
                // The generating hint only appears while the total size is still unknown.
                if (uploaderScope.info.totalLength == 0L) {
                    tv_info.text = "上传任务生成中,请不要退出APP"
                }
            }

            // ready
            1 -> {
                if (!coverDisabled) {
                    Glide.with(this).load(uploaderScope.info.videoCover)
                        .into(iv_media_cover)
                }
                iv_action_icon.setImageResource(R.drawable.ic_wait)
                progress_bar.progressDrawable = context.getDrawable(R.drawable.upload_progress_blue)
                cl_content.isClickable = false
                tv_info.text = ""
                // Bytes shown as megabytes; for example, 5,242,880 becomes "5.00M".
                tv_file_size.text = String.format("%.2fM", 1f * uploaderScope.info.totalLength / 1024 / 1024)
            }

            // uploading
            2 -> {
                iv_action_icon.setImageResource(R.drawable.ic_upload_pause)
                progress_bar.progressDrawable = context.getDrawable(R.drawable.upload_progress_blue)
                tv_info.text = ""
                cl_content.setOnClickListener(object:OnClickListener{
                    override fun onClick(v: View?) {
                        // Taps within 500 ms of the previous one are dropped, so a double tap
                        // cannot pause the task twice.
                        if (ClickUtils.isFastClick(500)) return
                        MediaUploaderManager.pauseUpload(uploaderScope.info.destDir)
                    }
                })
            }

            // paused
            3 -> {
                iv_action_icon.setImageResource(R.drawable.ic_upload_start)
                progress_bar.progressDrawable = context.getDrawable(R.drawable.upload_progress_yellow)
                // expires is in seconds and is scaled to milliseconds to compare with the clock.
                // Integer division truncates, so 9,000,000 ms left gives 2 hours.
                val hoursLeft: Long =
                    (uploaderScope.info.expires * 1000 - System.currentTimeMillis()) / 1000 / 60 / 60
                tv_info.text = String.format("续传有效期:%d小时", hoursLeft)
                cl_content.setOnClickListener(object:OnClickListener{
                    override fun onClick(v: View?) {
                        if(ClickUtils.isFastClick(500)) return
                        MediaUploaderManager.resume(uploaderScope.info.destDir)
                    }
                })
            }

            // failed
            4 -> {
                iv_action_icon.setImageResource(R.drawable.ic_upload_refresh)
                progress_bar.progressDrawable = context.getDrawable(R.drawable.upload_progress_red)
                // A failed task shows its remark and a full red bar, and a tap resumes it the same
                // way as a paused one.
                tv_info.text = uploaderScope.info.remark
                tv_progress.text = ""
                progress_bar.progress = 100
                cl_content.setOnClickListener(object:OnClickListener{
                    override fun onClick(v: View?) {
                        if(ClickUtils.isFastClick(500)) return
                        MediaUploaderManager.resume(uploaderScope.info.destDir)
                    }
                })
            }

            // done
            5 -> {
                // Clearing the callback stops further events from reaching this row before the
                // owner handles it.
                uploaderScope.callback = null
                taskDoneCallback?.invoke(this)
            }
        }
    }

    /**
     * Assigned only by setUploaderScope; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var uploaderScope: UploadScope
        private set

    private val mediaName: String
        get() {
            // Titles starting with "sr_2" are replaced by a name built from the current user's
            // name and the task's startTime; all other titles are shown as they are.
            return if (uploaderScope.info.title.startsWith("sr_2")) {
                "单兵-媒资回传-${UserInfoHolder.userInfo!!.info.name}${uploaderScope.info.startTime}"
            } else {
                uploaderScope.info.title
            }
        }

    private var taskDoneCallback: ((View) -> Unit)? = null
    /**
     * When true, no cover is loaded, both at bind time and on entering the ready state; set it
     * before setUploaderScope to affect the first bind.
     */
    var coverDisabled = false

    fun setTaskDoneCallback(callback: (View) -> Unit) {
        taskDoneCallback = callback
    }

    fun setUploaderScope(scope: UploadScope) {
        uploaderScope = scope
        tv_media_name.text = mediaName
        // Progress is shown only when both lengths are positive; for example, 256 of 1024 gives
        // 0.25, shown as "25%".
        if (scope.info.currentLength>0 && scope.info.totalLength>0){
            val percent = 1f * scope.info.currentLength / scope.info.totalLength
            tv_progress.text = String.format("%d%%", (percent * 100).toInt())
            progress_bar.progress = (percent * 100).toInt()
            tv_file_size.text = String.format("%.2fM", 1f * scope.info.totalLength / 1024 / 1024)
        }else{
            tv_progress.text = ""
            progress_bar.progress = 0
        }
        // The cover is read from a local file path; a blank path or a disabled cover leaves a
        // plain white placeholder.
        if (!scope.info.videoCover.isBlank() && !coverDisabled) {
            Glide.with(context).asBitmap()
                .load(File(scope.info.videoCover)).into(iv_media_cover)
        } else {
            iv_media_cover.setImageDrawable(ColorDrawable(Color.WHITE))
        }
        ib_stop.setOnClickListener(object: OnClickListener {
            override fun onClick(v: View?) {
                if (ClickUtils.isFastClick(500)) return
               // After confirmation, a task whose status is 0 is still being generated and is not
               // cancelled, and an error toast is shown instead; any other status cancels the task
               // by destDir.
               AlertDialog.Builder(context).setMessage("请确认是否取消回传本条媒资")
                    .setNegativeButton(
                        R.string.cancel, null
                    )
                    .setPositiveButton(
                        R.string.confirm
                    ) { _, _ ->
                        if (uploaderScope.status != 0) {
                            MediaUploaderManager.cancel(uploaderScope.info.destDir)
                        } else {
                            val toast = LayoutInflater.from(context).inflate(
                                R.layout.toast_error, null
                            )
                            toast.findViewById<TextView>(com.mirezo.library.R.id.tv_toast_error)
                                .text = "任务还在生成中,请稍后再试"
                            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(toast)
                        }
                    }.create().show()
            }
        })
        // Applying the current status before registering the callback makes the row correct at
        // once. The assignment replaces any callback already on the scope.
        updateState(uploaderScope.status)
        uploaderScope.callback = object : MediaUploadCallback {
            override fun onStatusChanged(status: Int) {
                updateState(status)
            }

            override fun onProgress(progress: Double) {
                // progress is a fraction; 0.375 gives 37 on the bar and "37%".
                progress_bar.progress = (progress * 100).toInt()
                tv_progress.text = String.format("%d%%", (progress * 100).toInt())
            }

            override fun onError(message: String) {
                // Only the message changes; the icon, bar and click behavior stay as they were
                // until a status change arrives.
                tv_info.text = message
            }
        }
    }
}
