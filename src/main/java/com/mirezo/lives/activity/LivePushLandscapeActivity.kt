/*
 * Adapts the portrait push activity to landscape. It reuses the inherited pusher and config, sets
 * a landscape home orientation and pause image, and binds every control to its landscape listener.
 * The listeners reach the activity only through the property aliases and bridge methods here,
 * which forward to inherited state and to LivePushPortraitActivity's static helpers. The landscape
 * steps run only after super.onCreate and are skipped when the activity is already finishing.
 */
package com.mirezo.lives.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.appcompat.widget.SwitchCompat
import com.mirezo.library.widget.MultiLineRadioGroup
import com.mirezo.lives.R
import com.mirezo.lives.utils.HeadsetPlugReceiver
import com.tencent.rtmp.TXLiveConstants

/**
 * The push screen in landscape. It runs the portrait screen's pusher, lifecycle and callbacks, and
 * binds the landscape listeners, which also hide and show ll_action_panel, under the names they
 * use.
 */
class LivePushLandscapeActivity : LivePushPortraitActivity() {
    /**
     * Read-only aliases that expose inherited state under the names the landscape listeners use;
     * each access runs the getter and reads the current value.
     */
    val pushConfig get() = config
    val liveType get() = platform
    val isFlashOn get() = flashOn
    val isAutoFocus get() = autoFocus
    val isCommentsVisible get() = commentsVisible
    @set:JvmName("setIsResumePending")
    var isResumePending
        get() = resumePending
        set(value) { resumePending = value }
    /**
     * This alias has no JvmName, so Java sees its setter as setPushPaused; writes go straight to
     * the inherited paused.
     */
    var isPushPaused
        get() = paused
        set(value) { paused = value }
    @set:JvmName("setIsMuted")
    var isMuted
        get() = muted
        set(value) { muted = value }

    /**
     * Created lazily on first access, so the HeadsetPlugHandler is built only when the inherited
     * code first reads this listener.
     */
    override val headsetPlugListener: HeadsetPlugReceiver.HeadsetPlugListener by lazy { HeadsetPlugHandler(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If super.onCreate has already called finish, none of the landscape setup below runs.
        if (isFinishing)
            return
        // VIDEO_ANGLE_HOME_RIGHT tells the pusher that the device is held in landscape with the
        // home side on the right.
        pushConfig.setHomeOrientation(TXLiveConstants.VIDEO_ANGLE_HOME_RIGHT)
        // Width and height are swapped from pauseBitmap, so a portrait frame becomes landscape: a
        // 720x1280 pauseBitmap gives a 1280x720 solid grey pause image.
        pushConfig.setPauseImg(Bitmap.createBitmap(pauseBitmap.height, pauseBitmap.width, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.parseColor("#4A4A4A")) })
        // The config goes to the pusher only after both changes, so they take effect together.
        pusher.setConfig(pushConfig)
        pusher.setVideoRecordListener(PushRecordListener(this))
        findViewById<LinearLayout>(R.id.ll_action).setOnClickListener(ActionClickListener(this))
        findViewById<ImageButton>(R.id.ib_turn_off).setOnClickListener(LandscapeBackClickListener(this))
        findViewById<ImageButton>(R.id.ib_flash_light).setOnClickListener(LandscapeFlashToggleClickListener(this))
        findViewById<ImageButton>(R.id.ib_auto_focus).setOnClickListener(LandscapeFocusModeClickListener(this))
        findViewById<ImageButton>(R.id.ib_switch_camera).setOnClickListener(LandscapeCameraSwitchClickListener(this))
        findViewById<ImageButton>(R.id.ib_screen).setOnClickListener(LandscapePreviewMaskClickListener(this))
        findViewById<ImageButton>(R.id.ib_voice).setOnClickListener(LandscapeVoiceMuteClickListener(this))
        findViewById<ImageButton>(R.id.ib_comments).setOnClickListener(LandscapeCommentToggleClickListener(this))
        findViewById<ImageButton>(R.id.ib_beauty).setOnClickListener(LandscapeBeautyPanelOpenListener(this))
        findViewById<ImageView>(R.id.iv_beauty_close).setOnClickListener(BeautyPanelToggleListener(this))
        findViewById<MultiLineRadioGroup>(R.id.rg_beauty_panel).setOnCheckedChangeListener(BeautySelectedListener(this))
        findViewById<ImageButton>(R.id.ib_filter).setOnClickListener(FilterPanelOpenListener(this))
        findViewById<ImageView>(R.id.iv_filter_close).setOnClickListener(FilterPanelCloseListener(this))
        findViewById<MultiLineRadioGroup>(R.id.rg_filter_panel).setOnCheckedChangeListener(FilterSelectedListener(this))
        findViewById<ImageButton>(R.id.ib_bitrate_adjust).setOnClickListener(BitratePanelOpenListener(this))
        findViewById<ImageView>(R.id.iv_bitrate_close).setOnClickListener(BitratePanelCloseListener(this))
        findViewById<SwitchCompat>(R.id.swt_auto_bitrate).setOnCheckedChangeListener(LandscapeAutoBitrateSwitchListener(this))
        findViewById<SeekBar>(R.id.skb_bitrate).setOnSeekBarChangeListener(LandscapeBitrateSeekListener(this))
        findViewById<FrameLayout>(R.id.flameLayout).setOnClickListener(LandscapeNoOpClickListener)
    }

    /**
     * Bridge methods map landscape names onto inherited behaviour: uploadErrorLog to reportStats,
     * stopOnError to stopLive, pause to the static pausePush and resume to startPush.
     */
    fun uploadErrorLog(info: String?) = reportStats(info)

    fun stopOnError(errCode: String?) = stopLive(errCode)

    fun pauseLiveStream() = LivePushPortraitActivity.pausePush(this)

    fun resumeLiveStream() = startPush()

    companion object {
        @JvmStatic
        fun pauseLiveStream(activity: LivePushLandscapeActivity) = LivePushPortraitActivity.pausePush(activity)

        @JvmStatic
        fun computeBitrate(activity: LivePushLandscapeActivity) = LivePushPortraitActivity.getBitrate(activity)

        @JvmStatic
        fun applyAutoFocus(activity: LivePushLandscapeActivity, autoFocus: Boolean) = LivePushPortraitActivity.setAutoFocus(activity, autoFocus)
    }
}
