/*
 * Plays a video Uri passed in the launching Intent and lets the user review it with a play/pause
 * button, a seek bar and a time label. Playback state lives in `playState`, which drives the
 * button icon and keeps the progress-polling coroutine running. The coroutine and the seek bar
 * both write to the same seek bar and label, so the coroutine is cancelled while the user drags
 * and restarted afterwards. Unless opened in preview-only mode, the action bar's right button
 * returns the Uri to the caller with `RESULT_OK`.
 */
package com.mirezo.library.activity

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.R
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.SimpleSeekBarChangeListener
import com.mirezo.library.widget.CustomActionBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReviewVideoActivity : BaseActivity() {

    /**
     * Read lazily from the extra stored under `KEY_URI`; null when the extra is absent, which
     * `onCreate` treats as fatal.
     */
    private val videoUri by lazy {
        intent.getParcelableExtra<Uri>(KEY_URI)
    }
    private var playState = IDLE_STATE
    private var progressJob: Job? = null

    override fun onBackPressed() {
        // The request is only enqueued and its result is just logged, so going back does not wait
        // for the network call to finish.
        ApiClient.getCommonApi()
            .submitRequestResult(
                "vod",
                1, "成功"
            )
            .enqueue(object : CommonCallback<String>() {

                override fun onSuccess(response: String) {
                    LogUtils.dTag(simpleName, response)
                }

                override fun onError(e: Exception) {
                    e.message?.let { LogUtils.eTag(simpleName, it) }
                }

            })
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val onlyPreviewMode = intent.getBooleanExtra(KEY_IS_ONLY_REVIEW, false)
        // Checked before `setContentView`, so a missing Uri finishes the screen without inflating
        // any views.
        if (videoUri == null) {
            showErrorAndFinish("当前视频不存在")
            return
        }
        setContentView(R.layout.activity_review_video_new)
        if (onlyPreviewMode) {
            findViewById<CustomActionBar>(R.id.action_bar).setOnRightButtonShow(false)
        } else {
            findViewById<CustomActionBar>(R.id.action_bar).setOnRightButtonClickListener {
                // Hands the reviewed Uri back to the caller as the accepted result.
                val result = Intent().apply {
                    putExtra(KEY_URI, videoUri)
                }
                setResult(Activity.RESULT_OK, result)
                ActivityUtils.finishActivity(this@ReviewVideoActivity, true)
            }
        }
        findViewById<CustomActionBar>(R.id.action_bar).setOnBackClickListener {
            onBackPressed()
        }
        findViewById<VideoView>(R.id.vv_review_video).run {
            // Shrinks one side of the view so the video fits inside it at its own aspect ratio.
            // For example, a 1920x1080 video (ratio 1.78) in a 1080x1920 view (ratio 0.56) takes
            // the first branch: the height becomes 1080 / 1.78 = 607. A 480x640 video (ratio 0.75)
            // in a 1080x1080 view takes the second branch: the width becomes 1080 × 0.75 = 810.
            setOnPreparedListener { player ->
                player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                player.setScreenOnWhilePlaying(true)
                val videoWidth = player.videoWidth
                val videoHeight = player.videoHeight
                var vvWidth = this@ReviewVideoActivity.findViewById<VideoView>(R.id.vv_review_video).width
                var vvHeight = this@ReviewVideoActivity.findViewById<VideoView>(R.id.vv_review_video).height
                val projectionRatio = videoWidth / videoHeight.toFloat()
                if (projectionRatio >= vvWidth / vvHeight.toFloat()) {
                    vvHeight = (vvWidth / projectionRatio).toInt()
                } else {
                    vvWidth = (vvHeight * projectionRatio).toInt()
                }
                val lp = this@ReviewVideoActivity.findViewById<VideoView>(R.id.vv_review_video).layoutParams
                lp.width = vvWidth
                lp.height = vvHeight
                this@ReviewVideoActivity.findViewById<VideoView>(R.id.vv_review_video).layoutParams = lp
                // `duration` stays -1 until this runs; the seek bar's max is set to the same
                // value, so progress values are in milliseconds.
                this@ReviewVideoActivity.duration = player.duration
                this@ReviewVideoActivity.findViewById<SeekBar>(R.id.skb_progress).max =
                    this@ReviewVideoActivity.duration
            }
            // Set after the prepared listener is registered, so that listener is already in place
            // when the player prepares.
            setVideoURI(videoUri)
            // Shows the loading overlay while the player buffers and hides it afterwards;
            // returning false for other info codes leaves them unhandled.
            setOnInfoListener { mp, what, extra ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        this@ReviewVideoActivity.findViewById<FrameLayout>(R.id.loading_view).visibility = View.GONE
                        return@setOnInfoListener true
                    }
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        this@ReviewVideoActivity.findViewById<FrameLayout>(R.id.loading_view).visibility = View.VISIBLE
                        return@setOnInfoListener true
                    }
                }
                return@setOnInfoListener false
            }
            setOnErrorListener { _, what, extra ->
                when (extra) {
                    MediaPlayer.MEDIA_ERROR_TIMED_OUT -> {
                        showErrorToast("视频播放超时")
                    }
                    MediaPlayer.MEDIA_ERROR_IO -> {
                        showErrorToast("网络不太正常")
                    }
                    MediaPlayer.MEDIA_ERROR_MALFORMED -> {
                        showErrorToast("不是标准的视频流")
                    }
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> {
                        showErrorToast("不支持的视频格式")
                    }
                }
                when (what) {
                    // After a server-died error the view is resumed and the error is reported as
                    // handled.
                    MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                        this@ReviewVideoActivity.findViewById<VideoView>(R.id.vv_review_video).resume()
                        return@setOnErrorListener true
                    }
                    MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                        // Returning false leaves an unknown error to VideoView's own default
                        // handling.
                        return@setOnErrorListener false
                    }
                }
                return@setOnErrorListener true
            }
            setOnCompletionListener { mp ->
                progressJob?.cancel()
                this@ReviewVideoActivity.findViewById<TextView>(R.id.tv_progress).text = buildString {
                    append(formatTime(this@ReviewVideoActivity.duration))
                    append(" / ")
                    append(formatTime(this@ReviewVideoActivity.duration))
                }
                this@ReviewVideoActivity.findViewById<SeekBar>(R.id.skb_progress).progress =
                    this@ReviewVideoActivity.findViewById<SeekBar>(R.id.skb_progress).max
                setPlayState(COMPLETED_STATE)
            }
        }

        findViewById<SeekBar>(R.id.skb_progress).setOnSeekBarChangeListener(object :
            SimpleSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 仅当用户拖动时更新显示进度
                if (fromUser) {
                    findViewById<TextView>(R.id.tv_progress).text =
                        buildString {
                            append(formatTime(progress))
                            append(" / ")
                            append(formatTime(duration))
                        }
                }
            }

            // Polling is paused during a drag so it does not move the thumb under the user's
            // finger.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                progressJob?.cancel()
            }

            // Seeks to the dropped position and restarts polling. If playback is paused, the new
            // job's loop condition is false and it exits at once.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.let {
                    findViewById<VideoView>(R.id.vv_review_video).seekTo(it.progress)
                }
                startProgressJob()
            }
        })
        findViewById<ImageButton>(R.id.ib_play_pause).setOnClickListener {
            // `IDLE_STATE` has no branch, so a click does nothing before the first
            // `startPlayback`.
            when (playState) {
                PAUSE_STATE -> {
                    startPlayback()
                }
                COMPLETED_STATE -> {
                    // After completion the Uri is set again so playback restarts from the
                    // beginning; this also triggers the prepared listener again.
                    findViewById<VideoView>(R.id.vv_review_video).setVideoURI(videoUri)
                    startPlayback()
                }
                PLAY_STATE -> {
                    findViewById<VideoView>(R.id.vv_review_video).pause()
                    setPlayState(PAUSE_STATE)
                    progressJob?.cancel()
                }
            }
        }
        startPlayback()
    }

    override fun onDestroy() {
        // The progress job runs in its own Main-dispatcher scope that is not tied to the activity,
        // so it must be cancelled here.
        progressJob?.cancel()
        super.onDestroy()
    }

    private fun startPlayback() {
        findViewById<VideoView>(R.id.vv_review_video).start()
        findViewById<VideoView>(R.id.vv_review_video).requestFocus()
        // The state must be `PLAY_STATE` before the job starts, because the job's loop exits as
        // soon as the state is anything else.
        setPlayState(PLAY_STATE)
        startProgressJob()
    }

    private var duration = -1

    /**
     * Every state other than `PLAY_STATE` shows the play icon.
     */
    private fun setPlayState(state: Int) {
        playState = state
        if (state == PLAY_STATE) {
            findViewById<ImageButton>(R.id.ib_play_pause)
                .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause))
        } else {
            findViewById<ImageButton>(R.id.ib_play_pause)
                .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play))
        }
    }

    private fun startProgressJob() {
        // Polls the player position every 500 ms and mirrors it into the seek bar and label until
        // the state leaves `PLAY_STATE` or the job is cancelled.
        progressJob = CoroutineScope(Dispatchers.Main).launch {
            while (playState == PLAY_STATE) {
                val playProgress =
                    findViewById<VideoView>(R.id.vv_review_video).currentPosition
                findViewById<SeekBar>(R.id.skb_progress).progress = playProgress
                findViewById<TextView>(R.id.tv_progress).text = buildString {
                    append(formatTime(playProgress))
                    append(" / ")
                    append(formatTime(duration))
                }
                delay(500)
            }
        }
    }

    /**
     * Formats milliseconds as minutes:seconds with truncation, and minutes are not capped at 60.
     * For example, 125000 ms gives "02:05", 3725000 ms gives "62:05", and the initial -1 gives
     * "00:00".
     */
    private fun formatTime(ms: Int): String {
        val tmpSecond = ms / 1000
        val minute = tmpSecond / 60
        val second = tmpSecond % 60
        return String.format("%02d:%02d", minute, second)
    }

    companion object {
        /**
         * Intent extra keys, used both for the incoming Uri and for the Uri returned in the
         * result.
         */
        const val KEY_URI = "key_uri"
        const val KEY_IS_ONLY_REVIEW = "key_is_only_review"

        /**
         * Playback states held in `playState`; only `PLAY_STATE` keeps the progress job looping.
         */
        private const val IDLE_STATE = 0
        private const val PLAY_STATE = 1
        private const val PAUSE_STATE = 2
        private const val COMPLETED_STATE = 3
    }
}
