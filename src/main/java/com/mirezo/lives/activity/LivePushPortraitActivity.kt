/*
 * Runs a portrait live-stream publishing screen on top of the Tencent TXLivePusher. onCreate reads
 * the resolution, platform, recording flag and publish URL from the launching intent, builds one
 * TXLivePushConfig, starts the camera preview and wires each control to a small listener object
 * that calls back into the public members here. Pushing starts in startPush and halts in the
 * companion's pausePush or in stopLive, while applyAction keeps the central action button and its
 * pulse animation in step with those states. SDK push events and network status update the speed
 * label, count retryable warnings in errorCounts and end the live on fatal errors. A shared Timer
 * drives both the elapsed-time label and the heartbeat, and LivePushDMS, started in onResume when
 * platform is not 6, feeds tally colors and comments back through the LivePushSubscriber
 * callbacks.
 */
package com.mirezo.lives.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.widget.MultiLineRadioGroup
import com.mirezo.lives.R
import com.mirezo.lives.adapter.CommentsAdapter
import com.mirezo.lives.dms.LivePushDMS
import com.mirezo.lives.dms.LivePushSubscriber
import com.mirezo.lives.net.livesPushApi
import com.mirezo.lives.net.response.Comment
import com.mirezo.lives.utils.Action
import com.mirezo.lives.utils.HeadsetPlugReceiver
import com.mirezo.lives.utils.TallyColor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tencent.rtmp.ITXLivePushListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXLivePushConfig
import com.tencent.rtmp.TXLivePusher
import com.tencent.rtmp.ui.TXCloudVideoView
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Open so a subclass can override headsetPlugListener. Most state is public so the separate
 * listener, runnable and callback classes built in onCreate can read and change it.
 */
open class LivePushPortraitActivity : BaseActivity(), ITXLivePushListener, LivePushSubscriber {
    /**
     * One instance is changed in place, and every later change is applied by passing it again to
     * pusher.setConfig. These changes are the software-encoding fallback, touch focus and volume
     * type.
     */
    val config = TXLivePushConfig()
    /**
     * Lazy, so the pusher is first built in onCreate, after the blank-URL check has passed.
     */
    val pusher: TXLivePusher by lazy { TXLivePusher(this) }
    // 11: 360x640, 12: 720x1280, 13: 1080x1920
    private val resolution: Int by lazy { intent.getIntExtra("key_resolution", 11) }
    /**
     * Defaults to 5. The value 6 is the only one treated specially: it disables the comment list
     * and the LivePushDMS connection.
     */
    val platform by lazy { intent.getIntExtra("key_platform", 5) }
    /**
     * The Lazy object itself is exposed while the delegated property below stays private, so other
     * code can test isInitialized() or read value.
     */
    val localRecordingLazy = lazy { intent.getBooleanExtra("key_local_recording", false) }
    private val localRecording by localRecordingLazy
    /**
     * Becomes an empty string when the extra is missing. Both onCreate and onDestroy treat a blank
     * value as the signal to skip all setup and teardown.
     */
    val publishUrl by lazy { intent.getStringExtra("key_publish_url") ?: "" }
    /**
     * A single Timer runs both the once-per-second elapsed counter and the 10 s heartbeat.
     * Cancelling it in onDestroy ends both tasks.
     */
    private val timer by lazy(TimerFactory())
    /**
     * The frame size follows the resolution extra, so 12 gives 720x1280, and any unknown value
     * falls back to 360x640. The bitmap is filled with one solid gray and handed to
     * config.setPauseImg.
     */
    protected val pauseBitmap: Bitmap by lazy {
        when (resolution) {
            11 -> Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
            12 -> Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
            13 -> Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            else -> Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        }.apply { eraseColor(Color.parseColor("#4A4A4A")) }
    }
    /**
     * The receiver below is built from whatever this returns, so a subclass override changes how
     * headset plug events are handled.
     */
    protected open val headsetPlugListener: HeadsetPlugReceiver.HeadsetPlugListener by lazy { HeadsetPlugListenerImpl(HeadsetPlugReceiverHost(this)) }
    private val headsetPlugReceiver by lazy { HeadsetPlugReceiver(headsetPlugListener) }
    private val vibrator by lazy { getSystemService(VIBRATOR_SERVICE) as Vibrator }
    /**
     * Starts as Play to match the idle screen. Change it only through applyAction, which also
     * swaps the button icon, label and animation.
     */
    var action = Action.Play
    /**
     * Pulses iv_action between scale 0.9 and 1.1 indefinitely. It is started or resumed for
     * Action.Pause and paused for Play and Resume.
     */
    private val animatorSet by lazy {
        AnimatorSet().apply {
            val scaleX = ObjectAnimator.ofFloat(
                findViewById<ImageView>(R.id.iv_action),
                "scaleX",
                0.9f,
                1.1f,
                0.9f
            ).apply { repeatCount = ValueAnimator.INFINITE }
            val scaleY = ObjectAnimator.ofFloat(
                findViewById<ImageView>(R.id.iv_action),
                "scaleY",
                0.9f,
                1.1f,
                0.9f
            ).apply { repeatCount = ValueAnimator.INFINITE }
            // Set on the AnimatorSet, this overrides each child's duration, so one 0.9→1.1→0.9
            // pulse takes 1 s.
            duration = 1_000L
            playTogether(scaleX, scaleY)
        }
    }
    /**
     * Starts false to match config.setFrontCamera(false) in onCreate.
     */
    var frontCamera = false
    /**
     * While true, startPush and pausePush skip the vibration, label changes, toast and mask
     * changes. Push event 1008 then calls startPush and clears the flag.
     */
    var resumePending = false
    private var timerTask: TimerTask? = null
    private var keepAliveTask: TimerTask? = null
    /**
     * Latest upload speed in kbps, copied from each onNetStatus bundle.
     */
    var netSpeed = 0
    /**
     * Only the timer task changes this, adding one per tick. Nothing in this class resets it, so a
     * push restarted after pausePush keeps counting from the previous total.
     */
    private var elapsedSeconds = 0
    var flashOn = false
    /**
     * When true, event 1002 pauses the pusher again, and pausePush calls resumePusher before
     * stopping. Both startPush and pausePush leave the mask alone while it is set.
     */
    var paused = false
    /**
     * Re-applied to the pusher on event 1002.
     */
    var muted = false
    var autoFocus = true
    /**
     * The setter is private so every change goes through setCommentsVisible, which also updates
     * the list visibility and icon.
     */
    var commentsVisible = true
        private set
    /**
     * Placeholder kept until onNetStatus reports a server IP. reportStats sends the latest value.
     */
    private var ipAddress = "0.0.0.0"
    /**
     * Maps a warning or error name to its occurrence count, such as PUSH_WARNING_DNS_FAIL→2.
     * countError fills it and reportStats serializes it.
     */
    var errorCounts = hashMapOf<String, Int>()
    private val commentsAdapter: CommentsAdapter = CommentsAdapter()

    /**
     * callOnClick returns true only when ib_turn_off has a click listener. Since onCreate sets
     * BackClickListener, Back normally goes through that listener. The default finish runs only
     * when no listener was set, as after the blank-URL early return.
     */
    override fun onBackPressed() {
        val turnOffSucceeded = findViewById<ImageButton>(R.id.ib_turn_off).callOnClick()
        if (!turnOffSucceeded)
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        fullScreen = true
        super.onCreate(savedInstanceState)
        // With a blank publish URL the activity shows an error and finishes, so no layout, pusher
        // config or receiver is set up on that path.
        if (publishUrl.isBlank()) {
            showErrorAndFinish("推流地址异常")
            return
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_live_push)
        // Values other than 11, 12 and 13 leave the config's default resolution and frame rate,
        // though pauseBitmap still uses 360x640 for them.
        when (resolution) {
            11 -> {
                config.setVideoResolution(TXLiveConstants.VIDEO_RESOLUTION_TYPE_360_640)
            }
            12 -> {
                config.setVideoResolution(TXLiveConstants.VIDEO_RESOLUTION_TYPE_720_1280)
            }
            13 -> {
                config.setVideoResolution(TXLiveConstants.VIDEO_RESOLUTION_TYPE_1080_1920)
            }
        }
        when (resolution) {
            11 -> config.setVideoFPS(24)
            12 -> config.setVideoFPS(30)
            13 -> config.setVideoFPS(30)
        }
        config.setHomeOrientation(TXLiveConstants.VIDEO_ANGLE_HOME_DOWN)
        // With auto-adjust on, the SDK varies the bitrate within the 1,500–3,000 range set below.
        // The tv_bitrate label therefore starts out showing the adaptive text.
        config.setAutoAdjustBitrate(true)
        config.setMinVideoBitrate(1_500)
        config.setMaxVideoBitrate(3_000)
        config.setVideoEncodeGop(3)
        config.setAudioSampleRate(44100)
        config.setAudioChannels(2)
        // Echo cancellation, gain control and noise suppression are all turned off for the pushed
        // audio.
        config.enableAEC(false)
        config.enableAGC(false)
        config.enableANS(false)
        config.setVolumeType(1)
        config.setHardwareAcceleration(TXLiveConstants.ENCODE_VIDEO_AUTO)
        config.enableVideoHardEncoderMainProfile(true)
        config.setTouchFocus(false)
        config.setEnableZoom(true)
        config.setPauseImg(pauseBitmap)
        config.setPauseImg(3_000, 5)
        config.setFrontCamera(false)
        // The config and push listener are attached before the preview starts on vv_pusher.
        // Pushing itself does not begin until startPush.
        pusher.setConfig(config)
        pusher.setPushListener(this)
        pusher.startCameraPreview(findViewById<TXCloudVideoView>(R.id.vv_pusher))
        // Initial beauty settings: nature style with fixed levels, and no color filter at zero
        // strength.
        pusher.beautyManager.setBeautyStyle(TXLiveConstants.BEAUTY_STYLE_NATURE)
        pusher.beautyManager.setBeautyLevel(3f)
        pusher.beautyManager.setWhitenessLevel(3f)
        pusher.beautyManager.setRuddyLevel(1f)
        pusher.beautyManager.setFilter(null)
        pusher.beautyManager.setFilterStrength(0f)
        pusher.setVideoRecordListener(PushConfigRecordListener(this))
        // Offsets under status bar
        findViewById<TextView>(R.id.tv_tally).apply {
            // The status-bar height is added to the margin from the layout, so the tally label and
            // close button sit below the status bar.
            val params = layoutParams as ConstraintLayout.LayoutParams
            params.topMargin += BarUtils.getStatusBarHeight()
            layoutParams = params
        }
        findViewById<ImageButton>(R.id.ib_turn_off).apply {
            val params = layoutParams as ConstraintLayout.LayoutParams
            params.topMargin += BarUtils.getStatusBarHeight()
            layoutParams = params
        }
        // Bind listeners
        findViewById<LinearLayout>(R.id.ll_action).setOnClickListener(PortraitActionClickListener(this))
        findViewById<ImageButton>(R.id.ib_turn_off).setOnClickListener(BackClickListener(this))
        findViewById<ImageButton>(R.id.ib_flash_light).setOnClickListener(FlashToggleClickListener(this))
        findViewById<ImageButton>(R.id.ib_auto_focus).setOnClickListener(FocusModeClickListener(this))
        findViewById<ImageButton>(R.id.ib_switch_camera).setOnClickListener(CameraSwitchClickListener(this))
        findViewById<ImageButton>(R.id.ib_screen).setOnClickListener(PreviewMaskClickListener(this))
        findViewById<ImageButton>(R.id.ib_voice).setOnClickListener(VoiceMuteClickListener(this))
        findViewById<ImageButton>(R.id.ib_comments).setOnClickListener(CommentToggleClickListener(this))
        findViewById<ImageButton>(R.id.ib_beauty).setOnClickListener(PanelToggleClickListener(this))
        findViewById<ImageView>(R.id.iv_beauty_close).setOnClickListener(PortraitBeautyPanelCloseListener(this))
        findViewById<MultiLineRadioGroup>(R.id.rg_beauty_panel).setOnCheckedChangeListener(PortraitBeautySelectedListener(this))
        findViewById<ImageButton>(R.id.ib_filter).setOnClickListener(PortraitFilterPanelOpenListener(this))
        findViewById<ImageView>(R.id.iv_filter_close).setOnClickListener(PortraitFilterPanelCloseListener(this))
        findViewById<MultiLineRadioGroup>(R.id.rg_filter_panel).setOnCheckedChangeListener(PortraitFilterSelectedListener(this))
        findViewById<ImageButton>(R.id.ib_bitrate_adjust).setOnClickListener(PortraitBitratePanelOpenListener(this))
        findViewById<ImageView>(R.id.iv_bitrate_close).setOnClickListener(PortraitBitratePanelCloseListener(this))
        findViewById<SwitchCompat>(R.id.swt_auto_bitrate).setOnCheckedChangeListener(PortraitAutoBitrateSwitchListener(this))
        findViewById<SeekBar>(R.id.skb_bitrate).setOnSeekBarChangeListener(BitrateSeekListener(this))
        // Platform 6 has no comments
        if (platform != 6) {
            findViewById<RecyclerView>(R.id.rv_comments).apply {
                layoutManager = LinearLayoutManager(this@LivePushPortraitActivity)
                adapter = commentsAdapter
            }
        } else {
            setCommentsVisible(false)
            findViewById<ImageButton>(R.id.ib_comments).imageTintList = getColorStateList(R.color.bg_icon_disable)
        }
        findViewById<TextView>(R.id.tv_bitrate).text = "自适应中"
        // A click listener makes flameLayout clickable, so it consumes taps instead of letting
        // them reach views beneath it.
        findViewById<FrameLayout>(R.id.flameLayout).setOnClickListener(NoOpClickListener)
        // Listens for wired headset plugging and Bluetooth headset connection changes. The
        // receiver is unregistered in onDestroy.
        IntentFilter().apply {
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            registerReceiver(headsetPlugReceiver, this)
        }
    }

    override fun onDestroy() {
        // On the blank-URL path nothing was registered or started, so only the base teardown runs.
        if (publishUrl.isBlank()) return super.onDestroy()
        unregisterReceiver(headsetPlugReceiver)
        timer.cancel()
        if (platform != 6)
            LivePushDMS.closeDMS()
        // The push listener is detached before stopPusher, so events raised during teardown do not
        // reach onPushEvent, stopLive or the views.
        pusher.setPushListener(null)
        if (pusher.isPushing)
            pusher.stopPusher()
        pusher.stopCameraPreview(true)
        findViewById<TXCloudVideoView>(R.id.vv_pusher).onDestroy()
        super.onDestroy()
    }

    /**
     * The speed label and netSpeed take every reading. The server IP is only replaced when the
     * bundle carries one, so the last known address is kept.
     */
    override fun onNetStatus(statusBundle: Bundle) {
        val speed = statusBundle.getInt(TXLiveConstants.NET_STATUS_NET_SPEED)
        findViewById<TextView>(R.id.tv_speed).text = "$speed kbps"
        netSpeed = speed

        val serverIp = statusBundle.getString(TXLiveConstants.NET_STATUS_SERVER_IP)
        if (serverIp != null)
            ipAddress = serverIp
        LogUtils.eTag(tag, ipAddress)
    }

    /**
     * The negative codes here end the live through stopLive, passing an error name on to
     * NotifyStopCallback. Codes 3001–3005 only show a toast and call countError, so three server
     * disconnects leave PUSH_WARNING_SERVER_DISCONNECT→3. Every event, handled or not, is logged
     * at the end.
     */
    override fun onPushEvent(event: Int, eventBundle: Bundle?) {
        when (event) {
            -1313 -> {
                showErrorToast("推流地址无效")
                stopLive("PUSH_ERR_INVALID_ADDRESS")
            }
            -1307 -> {
                showErrorToast("网络已中断")
                stopLive("PUSH_ERR_NET_DISCONNECT")
            }
            -1302 -> {
                showErrorToast("麦克风状态异常")
                stopLive("PUSH_ERR_OPEN_MIC_FAIL")
            }
            -1301 -> {
                showErrorToast("摄像头状态异常")
                stopLive("PUSH_ERR_OPEN_CAMERA_FAIL")
            }
            // Re-applies the stored paused and muted flags to the pusher, so a state chosen before
            // the push started or restarted takes effect.
            1002 -> {
                if (paused)
                    pusher.pausePusher()
                pusher.setMute(muted)
            }
            1008 -> {
                // startPush runs while resumePending is still true, so it skips the vibration,
                // labels, toast and mask change. The flag is cleared only afterwards.
                if (resumePending) {
                    startPush()
                    resumePending = false
                }
            }
            // Falls back to software encoding by changing the shared config and applying it again.
            1103 -> {
                showErrorToast("当前设备不支持硬件解码, 正在使用软件解码")
                config.setHardwareAcceleration(TXLiveConstants.ENCODE_VIDEO_SOFTWARE)
                pusher.setConfig(config)
            }
            3001 -> {
                showErrorToast("推流地址解析失败,正在重试")
                countError("PUSH_WARNING_DNS_FAIL")
            }
            3002 -> {
                showErrorToast("服务器连接失败,正在重试")
                countError("PUSH_WARNING_SEVER_CONN_FAIL")
            }
            3003 -> {
                showErrorToast("推流服务器握手失败,正在重试")
                countError("PUSH_WARNING_SHAKE_FAIL")
            }
            3004 -> {
                showErrorToast("服务器主动断开连接,自动尝试重连")
                countError("PUSH_WARNING_SERVER_DISCONNECT")
            }
            3005 -> {
                showErrorToast("与服务器断开链接，正在尝试重连")
                countError("PUSH_WARNING_READ_WRITE_FAIL")
            }
        }
        LogUtils.eTag(tag, event)
    }

    override fun onResume() {
        super.onResume()
        findViewById<TXCloudVideoView>(R.id.vv_pusher).onResume()
        // The DMS connection starts only when it is not already running and the platform is not 6.
        // On Android O and later it also requires the app to be in the foreground.
        if (!LivePushDMS.running && platform != 6)
            if (DeviceUtils.getSDKVersionCode() >= Build.VERSION_CODES.O) {
                if (AppUtils.isAppForeground())
                    LivePushDMS.initDMS(application, this)
            } else {
                LivePushDMS.initDMS(application, this)
            }
    }

    override fun onStop() {
        findViewById<TXCloudVideoView>(R.id.vv_pusher).onPause()
        super.onStop()
    }

    override fun onTallyChanged(tallyColor: TallyColor) {
        // The view change is dispatched to the main thread, so this callback can be invoked from
        // any thread.
        CoroutineScope(Dispatchers.Main).launch {
            findViewById<TextView>(R.id.tv_tally).backgroundTintList = ColorStateList.valueOf(tallyColor.colorValue)
        }
    }

    override fun onCommentReceived(comment: Comment) {
        CoroutineScope(Dispatchers.Main).launch {
            // Keeps the list at no more than 100 comments. At 100 items the oldest is dropped
            // before the new one is added, then the list scrolls to the newest entry.
            if (commentsAdapter.itemCount > 99)
                commentsAdapter.removeAt(0)
            commentsAdapter.addData(comment)
            findViewById<RecyclerView>(R.id.rv_comments).scrollToPosition(commentsAdapter.itemCount - 1)
        }
    }

    /**
     * A non-null info is counted first and marks the report as a failure (0); null marks success
     * (1). The body looks like
     * {"errors":[{"info":"PUSH_WARNING_DNS_FAIL","times":2}],"publishUrl":…,"ipAddress":…}. The
     * result is only logged.
     */
    fun reportStats(info: String?) {
        if (info != null)
            countError(info)
        val results = JsonObject()
        val errors = JsonArray()
        errorCounts.forEach {
            errors.add(JsonObject().apply {
                addProperty("info", it.key)
                addProperty("times", it.value)
            })
        }
        results.add("errors", errors)
        results.addProperty("publishUrl", publishUrl)
        results.addProperty("ipAddress", ipAddress)
        ApiClient.instance.commonApi
            .submitRequestResult("push", if (info == null) 1 else 0, results.toString())
            .enqueue(object : CommonCallback<String>() {
                override fun onError(exception: Exception) {
                    exception.message?.let { LogUtils.eTag(tag, it) }
                }
                override fun onSuccess(response: String) {
                    LogUtils.eTag(tag, response)
                }
            })
    }

    /**
     * Does nothing to the pusher if it is already pushing, but the mask check below still runs. A
     * local recording starts only when the launch intent asked for one.
     */
    fun startPush() {
        if (!pusher.isPushing) {
            pusher.startPusher(publishUrl)
            if (localRecording)
                startLocalRecord()
            applyAction(Action.Pause)
            startTimer()
            if (!resumePending) {
                vibrate()
                findViewById<TextView>(R.id.tv_tally).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_speed).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_bitrate_tip).visibility = View.VISIBLE
                showToast("直播继续")
            }
        }
        // Removes the gray mask that pausePush shows, unless the stream is paused or a resume is
        // pending.
        if (!paused && !resumePending) {
            findViewById<View>(R.id.view_mask).visibility = View.GONE
            findViewById<View>(R.id.view_mask).background = null
        }
    }

    /**
     * Records the action and updates iv_action, tv_action and the pulse animation. Play and Resume
     * share the same stop-pulse logic and differ only in icon and label.
     */
    fun applyAction(action: Action) {
        this.action = action
        when (action) {
            Action.Play -> {
                findViewById<ImageView>(R.id.iv_action)
                    .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play))
                findViewById<TextView>(R.id.tv_action).apply {
                    text = getString(R.string.start_push)
                    visibility = View.VISIBLE
                }
                // The animation is paused rather than cancelled, so the next Pause can resume it.
                // The scale is reset to 1 so the icon does not freeze mid-pulse.
                if (animatorSet.isRunning) {
                    animatorSet.pause()
                    findViewById<ImageView>(R.id.iv_action).scaleX = 1f
                    findViewById<ImageView>(R.id.iv_action).scaleY = 1f
                }
            }
            Action.Pause -> {
                findViewById<ImageView>(R.id.iv_action)
                    .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause))
                findViewById<TextView>(R.id.tv_action).visibility = View.GONE
                if (animatorSet.isPaused)
                    animatorSet.resume()
                else
                    animatorSet.start()
            }
            Action.Resume -> {
                findViewById<ImageView>(R.id.iv_action)
                    .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_refresh))
                findViewById<TextView>(R.id.tv_action).apply {
                    text = getString(R.string.resume_push)
                    visibility = View.VISIBLE
                }
                if (animatorSet.isRunning) {
                    animatorSet.pause()
                    findViewById<ImageView>(R.id.iv_action).scaleX = 1f
                    findViewById<ImageView>(R.id.iv_action).scaleY = 1f
                }
            }
        }
    }

    fun setFlashLight(flashOn: Boolean) {
        this.flashOn = flashOn
        pusher.turnOnFlashLight(flashOn)
        // Swaps the icon to match the requested state; the pusher call's result is not checked.
        findViewById<ImageButton>(R.id.ib_flash_light)
            .setImageDrawable(ContextCompat.getDrawable(this, if (flashOn) R.drawable.ic_flash_light_up else R.drawable.ic_flash_light_down))
    }

    fun setCommentsVisible(commentsVisible: Boolean) {
        this.commentsVisible = commentsVisible
        findViewById<RecyclerView>(R.id.rv_comments).visibility = if (commentsVisible) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.ib_comments)
            .setImageDrawable(ContextCompat.getDrawable(this, if (commentsVisible) R.drawable.ic_comments_show else R.drawable.ic_comments_hide))
    }

    /**
     * The toast layout is inflated with no parent and shown as a custom centered view.
     */
    @SuppressLint("InflateParams")
    fun showToast(msg: String) {
        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(LayoutInflater.from(this).inflate(R.layout.toast_live, null).apply {
            findViewById<TextView>(R.id.tv_toast_live).text = msg
        })
    }

    /**
     * Writes to <external cache>/LiveRecord/live_record_<millis>.mp4. When the external cache
     * directory is unavailable, no recording starts.
     */
    fun startLocalRecord() {
        val millis = System.currentTimeMillis()
        val localRecordDir = getExternalCacheDir()?.path
        if (localRecordDir != null) {
            val fileName = "live_record_$millis"
            val videoPath = localRecordDir + File.separator + "LiveRecord" + File.separator + fileName + ".mp4"
            pusher.startRecord(videoPath)
        }
    }

    /**
     * Notifies the server whether or not the pusher was running, with errCode null for a normal
     * stop. It then resets the button to Play, stops the elapsed and heartbeat tasks, and hides
     * the live-only labels.
     */
    fun stopLive(errCode: String?) {
        if (pusher.isPushing)
            pusher.stopPusher()
        livesPushApi(ApiClient.instance)
            .stopLiving()
            .enqueue(NotifyStopCallback(this, errCode))
        applyAction(Action.Play)
        timerTask?.cancel()
        keepAliveTask?.cancel()
        // A null default adapter, meaning no Bluetooth on the device, counts as not connected.
        val isPlugged = BluetoothAdapter.getDefaultAdapter()?.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
        if (isPlugged) {
            config.setVolumeType(1)
            pusher.setConfig(config)
        }
        findViewById<TextView>(R.id.tv_tally).visibility = View.GONE
        findViewById<TextView>(R.id.tv_speed).visibility = View.GONE
        findViewById<TextView>(R.id.tv_bitrate_tip).visibility = View.GONE
    }

    @Suppress("DEPRECATION")
    fun vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, 2))
        } else {
            vibrator.vibrate(100)
        }
    }

    /**
     * Synchronized on the activity, so concurrent callers cannot lose an increment. The first call
     * for a name stores 1 and each later one adds 1.
     */
    @Synchronized
    fun countError(errorInfo: String) {
        if (errorCounts.containsKey(errorInfo))
            errorCounts[errorInfo] = errorCounts[errorInfo]!! + 1
        else
            errorCounts[errorInfo] = 1
    }

    /**
     * Replaces any running tick task. Each second the timer thread splits the total, so 3,725 s
     * becomes 1 h 2 min 5 s, and posts the update to tv_tally's UI thread.
     */
    fun startTimer() {
        timerTask?.cancel()
        timerTask = object : TimerTask() {
            override fun run() {
                elapsedSeconds += 1
                val hours = elapsedSeconds / 3_600
                val minutes = (elapsedSeconds % 3_600) / 60
                val seconds = elapsedSeconds % 60
                findViewById<TextView>(R.id.tv_tally).post(UpdateTimeRunnable(this@LivePushPortraitActivity, hours, minutes, seconds))
            }
        }.also { timer.schedule(it, 1_000L, 1_000L) }
    }

    /**
     * Lets the separate listener classes look up views by id.
     */
    fun getView(id: Int): View = findViewById(id)

    /**
     * Sends the heartbeat (Live/keepLiving) now and then every 10 s until the live stops.
     */
    fun continueHeartBeat() {
        // The previous heartbeat is cancelled first, so calling this again never leaves two tasks
        // running.
        keepAliveTask?.cancel()
        keepAliveTask = ContinueHeartBeatTask(this).also { timer.schedule(it, 0L, 10_000L) }
    }

    companion object {

        @JvmStatic
        fun pausePush(activity: LivePushPortraitActivity) {
            if (activity.pusher.isPushing) {
                if (activity.paused)
                    activity.pusher.resumePusher()
                activity.pusher.stopPusher()
                activity.applyAction(Action.Resume)
                activity.timerTask?.cancel()
                if (!activity.resumePending) {
                    activity.vibrate()
                    activity.findViewById<TextView>(R.id.tv_tally).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.tv_speed).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.tv_bitrate_tip).visibility = View.GONE
                    activity.showToast("直播暂停")
                }
            }
            // The gray mask covers the preview only when the stream is not user-paused and no
            // resume is pending.
            if (!activity.paused && !activity.resumePending) {
                activity.findViewById<View>(R.id.view_mask).setBackgroundColor(activity.getColor(R.color.translucent_gray_mask))
                activity.findViewById<View>(R.id.view_mask).visibility = View.VISIBLE
            }
        }

        @JvmStatic
        fun setAutoFocus(activity: LivePushPortraitActivity, autoFocus: Boolean) {
            activity.autoFocus = autoFocus
            activity.pusher.stopCameraPreview(false)
            activity.config.setTouchFocus(!autoFocus)
            activity.pusher.setConfig(activity.config)
            activity.findViewById<ImageButton>(R.id.ib_auto_focus)
                .setImageDrawable(ContextCompat.getDrawable(activity, if (autoFocus) R.drawable.ic_auto_focus_on else R.drawable.ic_auto_focus_off))
            activity.findViewById<TXCloudVideoView>(R.id.vv_pusher).postDelayed(AutoFocusRunnable(activity), 300L)
        }

        @JvmStatic
        fun getBitrate(activity: LivePushPortraitActivity) = activity.findViewById<SeekBar>(R.id.skb_bitrate).progress * 10 + 1_000

        const val baseIndex = 0
    }
}
