/*
 * Runs a live co-streaming (lianmai) screen: it pushes local camera and microphone media and pulls
 * remote pictures through WebRTC engines that share one WebRTCFactoryManager. onCreate reads the
 * launch extras, wires the buttons and paging, asks the server to start, and builds the engines
 * only once camera and microphone permissions are granted. Taps on the remote area are turned into
 * 640x360 coordinates and matched against the controller's picture points to enlarge or restore a
 * picture. Teardown in onDestroy closes the tally MQTT link, notifies the other parties over the
 * controller's websocket, and disposes the engines before the shared factory and EGL context they
 * were built from.
 */
package com.mirezo.lcps.activity

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.mirezo.lcps.R
import com.mirezo.lcps.adapter.LcpsRemoteAdapter
import com.mirezo.lcps.dms.LcpsTallyDMS
import com.mirezo.lcps.dms.TallyColor
import com.mirezo.lcps.lcps.LcpsController
import com.mirezo.lcps.lcps.LcpsPullEngine
import com.mirezo.lcps.lcps.LcpsPushEngine
import com.mirezo.lcps.net.lcpsApi
import com.mirezo.lcps.webrtc.WebRTCFactoryManager
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.google.gson.JsonObject
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.webrtc.SurfaceViewRenderer

/**
 * @description：直播推拉流页面
 */
class LcpsPlayActivity : BaseActivity() {

  /**-------------------------------------------------------------------------------------*/

  /**地址信息*/
  lateinit var url: String
  /**
   * Both come from the key_url and key_stream extras and are empty strings when missing; url is
   * also used as the host of the getConfig request.
   */
  lateinit var stream: String

  /**管理了解码能力和网络协商情况*/
  private lateinit var factoryManager: WebRTCFactoryManager
  /**
   * The engines and the adapter stay null until initEngines runs after permissions are granted,
   * and releaseResources sets them back to null, so every use goes through a safe call.
   */
  var pushEngine: LcpsPushEngine? = null
  var pullEngine: LcpsPullEngine? = null
  /**
   * Read by tap handling, page changes and releaseResources; it is only ever accessed with ?.
   * because it may still be null.
   */
  var controller: LcpsController? = null
  var remoteAdapter: LcpsRemoteAdapter? = null

  /**定时任务*/
  val timer = lazy(TimerFactory.instance)
  /**
   * Cancelled in onDestroy together with the lazily created timer.
   */
  var timerTask: TimerTask? = null

  /**断流自动重连*/
  var reconnectState = false
  /**
   * Counts consecutive failed reconnect reports while reconnectState is true; it is reset after
   * the third failure or on success.
   */
  private var reconnectCount = 0

  /**设备基础配置*/
  var audioEnabled = true
  var videoEnabled = true
  var pushEnabled = true

  /**远端画面区域及触摸状态*/
  private var remoteLeft = 0f
  /**
   * Edges of vp_remote taken from its x, y, width and height; they stay 0 until the window first
   * gains focus and are read again after each rotation.
   */
  private var remoteRight = 0f
  private var remoteTop = 0f
  private var remoteBottom = 0f
  private var touchX = -1f
  private var touchY = -1f
  private var touchTracking = false
  /**
   * Stays 0 until focus is gained, so any movement before then cancels a tap.
   */
  private var touchSlop = 0

  /**-------------------------------------------------------------------------------------*/

  override fun onBackPressed() {
    // The activity is left only when the dialog's positive button is pressed; otherwise the call
    // continues.
    showDialog(message = "此操作将会挂断当前连麦", onPositiveClick = { _, _ -> super.onBackPressed() })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    fullScreen = true
    statusBarPadding = false
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_lcps_play)
    url = intent.extras?.getString("key_url") ?: ""
    stream = intent.extras?.getString("key_stream") ?: ""

    /**根据启动参数初始化*/
    setMicrophoneEnabled(intent.extras?.getBoolean("key_audio_state", true) ?: true)
    setCameraEnabled(intent.extras?.getBoolean("key_video_state", true) ?: true)

    /**麦克风音量驱动音量遮罩*/
    factoryManager = WebRTCFactoryManager(object : WebRTCFactoryManager.MicrophoneVolumeCallback {
      override fun onMicrophoneVolume(volume: Double) {
        // Volumes from 60 up move the cover right by width/30 per unit: with a local view 300 px
        // wide, volume 75 gives (75-60)*300/30 = 150 px, and volume 90 gives the full width.
        if (audioEnabled && volume > 60) {
          findViewById<View>(R.id.volume_cover).x =
            ((volume - 60.0) * findViewById<SurfaceViewRenderer>(R.id.sv_local).width / 30).toFloat()
              .takeIf { v -> !(v < 0f) } ?: 0f
        } else {
          findViewById<View>(R.id.volume_cover).x = 0f
        }
      }
    })

    /**开始连麦*/
    ApiClient.lcpsApi().startLiving().enqueue(StartLivingCallback(this))

    /**横屏兼容*/
    val screenWindow = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val rotation = screenWindow.defaultDisplay.rotation
    // Only the margins are changed at startup in landscape; the full constraint swap happens in
    // onConfigurationChanged.
    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
      /**靠左边，适配刘海屏*/
      val statusBarHeight = BarUtils.getStatusBarHeight()
      (findViewById<ViewPager2>(R.id.vp_remote).layoutParams as ConstraintLayout.LayoutParams).apply {
        marginStart = statusBarHeight
      }.also { params -> findViewById<ViewPager2>(R.id.vp_remote).layoutParams = params }
      /**靠右边，适配刘海屏*/
      (findViewById<SurfaceViewRenderer>(R.id.sv_local).layoutParams as ConstraintLayout.LayoutParams).apply {
        marginEnd = statusBarHeight
      }.also { params -> findViewById<SurfaceViewRenderer>(R.id.sv_local).layoutParams = params }
    }

    /**远端滑屏控制*/
    var selectedPosition = 0
    // These captured locals outlive onCreate inside the callback; currentPage is true only until
    // the first onPageSelected arrives.
    var currentPage = true
    findViewById<ViewPager2>(R.id.vp_remote)
      .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
          // The first selection event is skipped, so the page reported at startup does not clear
          // an enlargement.
          if (currentPage) {
            currentPage = false
          } else if (selectedPosition != position) {
            /**翻页后取消选中的画面*/
            controller?.apply {
              enlargeIndex = -1
              refreshLayout()
            }
          }
          selectedPosition = position
        }
      })
    findViewById<ViewPager2>(R.id.vp_remote).registerOnPageChangeCallback(
      RemotePageChangeCallback(this, Ref.BooleanRef().apply { element = true }, Ref.IntRef().apply { element = -1 }))

    /**连麦计时*/
    findViewById<Chronometer>(R.id.tv_time).apply {
      // The chronometer is reset to a zeroed text; the displayed time is then driven by
      // CallTimeTickListener, which gets its own counter.
      base = 0L
      format = ""
      text = "00:00:00"
    }.setOnChronometerTickListener(CallTimeTickListener(Ref.IntRef()))

    /**结束按钮*/
    findViewById<ImageButton>(R.id.ib_turn_off).setOnClickListener(HangUpClickListener(this))

    /**麦克风*/
    findViewById<ImageButton>(R.id.ib_microphone).setOnClickListener(MicrophoneClickListener(this))

    /**摄像头*/
    findViewById<ImageButton>(R.id.ib_camera).setOnClickListener(CameraClickListener(this))

    /**切换摄像头*/
    findViewById<ImageButton>(R.id.ib_switch_camera).setOnClickListener(CameraSwitchClickListener(this))

    /**重连机制*/
    findViewById<ImageButton>(R.id.ib_reconnect).setOnClickListener(ReconnectClickListener(this))
    findViewById<Chronometer>(R.id.tv_time).start()
    // initEngines runs only when every requested permission is granted; any denial ends the screen
    // with an error message.
    PermissionUtils.permission("CAMERA", "MICROPHONE").callback(object : PermissionUtils.SingleCallback {
      override fun callback(isAllGranted: Boolean, granted: MutableList<String>, deniedForever: MutableList<String>, denied: MutableList<String>) {
        if (isAllGranted) {
          /**初始化PeerConnection引擎*/
          initEngines()
        } else showErrorAndFinish("拒绝权限将无法工作")
      }
    }).request()

    /**获取当前PVM/PGM状态*/
    ApiClient.lcpsApi().fetchUrl("https://$url/getConfig")
      .enqueue(PvmPgmStatusCallback(this))
  }

  /**
   * Watches touches without consuming them: super is always called, so the ViewPager still gets
   * every event. A tap counts only when it starts inside the remote bounds, never leaves them,
   * never moves more than touchSlop on either axis, and ends inside them.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    when (ev.action) {
      MotionEvent.ACTION_DOWN -> {
        // The range checks are inclusive, so touches exactly on an edge count as inside.
        if (ev.x in remoteLeft..remoteRight && ev.y in remoteTop..remoteBottom) {
          touchX = ev.x
          touchY = ev.y
          touchTracking = true
        }
      }
      // Once any of these conditions fails, tracking is off and the later ACTION_UP does nothing
      // but reset state.
      MotionEvent.ACTION_MOVE -> {
        /**移出远端画面或滑动超过阈值则不再视为点击*/
        if (touchTracking
          && (ev.x !in remoteLeft..remoteRight
            || ev.y !in remoteTop..remoteBottom
            || abs(ev.x - touchX) > touchSlop
            || abs(ev.y - touchY) > touchSlop)
        ) {
          touchX = -1f
          touchY = -1f
          touchTracking = false
        }
      }
      MotionEvent.ACTION_UP -> {
        // A completed tap toggles: if a picture is enlarged it is restored, otherwise the picture
        // under the finger is enlarged.
        if (ev.x in remoteLeft..remoteRight
          && ev.y in remoteTop..remoteBottom
          && touchTracking) {
          controller?.let { c ->
            if (c.enlargeIndex > -1) {
              /**取消选中*/
              c.enlargeIndex = -1
              c.refreshLayout()
              // Swiping is allowed again once no picture is enlarged.
              findViewById<ViewPager2>(R.id.vp_remote).isUserInputEnabled = true
            } else {
              /**选中点击的画面*/
              val remoteWidth = remoteRight - remoteLeft
              // Example: a remote area 720x405 px wide and tall, tapped at 360, 200 px from its
              // top-left, maps to targetX = 360/720*640 = 320 and targetY = 200/405*360 = 177.
              val remoteHeight = remoteBottom - remoteTop
              /**换算成640x360画面上的坐标*/
              val targetX = ((ev.x - remoteLeft) / remoteWidth * 640).toInt()
              val targetY = ((ev.y - remoteTop) / remoteHeight * 360).toInt()
              /**[LcpsController.points]被调用的子线程与主线程不一致*/
              synchronized(c) {
                // The lists are cloned inside the lock so the loops below work on a snapshot that
                // the controller's other thread cannot change.
                val points = c.points.clone() as ArrayList<Point>
                val states = c.playStatus.clone() as ArrayList<Boolean>
                if (points.isNotEmpty()) {
                  var startIndex = 0;
                  var clickItem = -1
                  // Each point is treated as the top-left of a 312 by 172 box in the 640x360
                  // space; when boxes overlap, the last matching index wins.
                  points.forEach { item ->
                    if (item.x <= targetX && item.x + 312 >= targetX &&
                      item.y <= targetY && item.y + 172 >= targetY) {
                      clickItem = startIndex
                    }
                    startIndex++
                  }
                  if (clickItem != -1) {
                    var position = 0;
                    var pt = 0
                    // position counts the enabled states that are not the controller's own
                    // channel, stopping once it reaches clickItem. Example: channel 1, states
                    // [true, true, true, true], clickItem 2 gives 1 after index 0, skips index 1,
                    // gives 2 at index 2, and then stays at 2.
                    states.forEach { item ->
                      if (pt != c.channel && item && position != clickItem) {
                        position++
                      }
                      pt++
                    }
                    // If no box contains the tap, enlargeIndex stays -1 and the layout is not
                    // refreshed.
                    c.enlargeIndex = position
                    c.refreshLayout()
                  }
                }
              }
              // Paging is turned off only when a picture is now enlarged.
              findViewById<ViewPager2>(R.id.vp_remote).isUserInputEnabled = c.enlargeIndex == -1
            }
          }
        }
        // Tracking is cleared on every ACTION_UP, whether or not the tap hit anything.
        touchX = -1f
        touchY = -1f
        touchTracking = false
      }
    }
    // The event is always passed on, so the tap handling never blocks the underlying views.
    return super.dispatchTouchEvent(ev)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // ConstraintLayout params keep earlier values, so each branch unsets the constraints the other
    // branch sets; otherwise both sets would apply at once.
    when (newConfig.orientation) {
      Configuration.ORIENTATION_LANDSCAPE -> {
        /**横屏时，远端画面在左侧*/
        val statusBarHeight = BarUtils.getStatusBarHeight()
        (findViewById<ViewPager2>(R.id.vp_remote).layoutParams as ConstraintLayout.LayoutParams).apply {
          // Remote sits left, from the parent top to the parent bottom, at half the width; the
          // local view takes the rest to its right.
          bottomToTop = ConstraintSet.UNSET
          endToEnd = ConstraintSet.UNSET
          /**右侧与本地画面对齐*/
          endToStart = R.id.sv_local
          bottomToBottom = ConstraintSet.PARENT_ID
          /**适配刘海屏*/
          marginStart = statusBarHeight
          marginEnd = resources.getDimensionPixelSize(R.dimen.dp_12)
          /**宽度占50%*/
          matchConstraintDefaultWidth = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT
          matchConstraintPercentWidth = 0.5f
        }.also { params -> findViewById<ViewPager2>(R.id.vp_remote).layoutParams = params }

        /**横屏时，本地画面在右侧*/
        (findViewById<SurfaceViewRenderer>(R.id.sv_local).layoutParams as ConstraintLayout.LayoutParams).apply {
          // The local view is pinned to the parent top and placed after vp_remote, replacing the
          // portrait top-to-bottom chain.
          topToBottom = ConstraintSet.UNSET
          topToTop = ConstraintSet.PARENT_ID
          startToStart = ConstraintSet.UNSET
          startToEnd = R.id.vp_remote
          marginStart = resources.getDimensionPixelSize(R.dimen.dp_12)
          /**适配刘海屏*/
          marginEnd = statusBarHeight
        }.also { params -> findViewById<SurfaceViewRenderer>(R.id.sv_local).layoutParams = params }

        /**横屏时，挂断按钮在本地画面上方*/
        (findViewById<ImageButton>(R.id.ib_turn_off).layoutParams as ConstraintLayout.LayoutParams).apply {
          bottomToTop = R.id.sv_local
          endToEnd = R.id.sv_local
          marginEnd = resources.getDimensionPixelSize(R.dimen.dp_16)
        }.also { params -> findViewById<ImageButton>(R.id.ib_turn_off).layoutParams = params }

        /**横屏时，信息栏在挂断按钮左侧*/
        (findViewById<LinearLayout>(R.id.ll_info).layoutParams as ConstraintLayout.LayoutParams).apply {
          startToStart = ConstraintSet.UNSET
          endToEnd = ConstraintSet.UNSET
          endToStart = R.id.ib_turn_off
          marginEnd = resources.getDimensionPixelSize(R.dimen.dp_30)
        }.also { params -> findViewById<LinearLayout>(R.id.ll_info).layoutParams = params }
      }
      else -> {
        (findViewById<ViewPager2>(R.id.vp_remote).layoutParams as ConstraintLayout.LayoutParams).apply {
          /**竖屏时下边界到[R.id.sv_local]顶部*/
          bottomToTop = R.id.sv_local
          // Portrait stacks the remote view above the local view at full width, with equal side
          // margins.
          endToEnd = ConstraintSet.PARENT_ID
          endToStart = ConstraintSet.UNSET
          bottomToBottom = ConstraintSet.UNSET
          marginStart = resources.getDimensionPixelSize(R.dimen.dp_22)
          marginEnd = resources.getDimensionPixelSize(R.dimen.dp_22)
          /**宽度100%*/
          matchConstraintPercentWidth = 1f
          matchConstraintDefaultWidth = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_SPREAD
        }.also { params -> findViewById<ViewPager2>(R.id.vp_remote).layoutParams = params }

        (findViewById<SurfaceViewRenderer>(R.id.sv_local).layoutParams as ConstraintLayout.LayoutParams).apply {
          /**顶部与远端画面底部对齐*/
          topToBottom = R.id.vp_remote
          topToTop = ConstraintSet.UNSET
          startToStart = ConstraintSet.PARENT_ID
          startToEnd = ConstraintSet.UNSET
          marginStart = resources.getDimensionPixelSize(R.dimen.dp_22)
          marginEnd = resources.getDimensionPixelSize(R.dimen.dp_22)
        }.also { params -> findViewById<SurfaceViewRenderer>(R.id.sv_local).layoutParams = params }

        (findViewById<ImageButton>(R.id.ib_turn_off).layoutParams as ConstraintLayout.LayoutParams).apply {
          /**挂断按钮在远端画面上方*/
          bottomToTop = R.id.vp_remote
          endToEnd = ConstraintSet.PARENT_ID
          marginEnd = resources.getDimensionPixelSize(R.dimen.dp_12)
        }.also { params -> findViewById<ImageButton>(R.id.ib_turn_off).layoutParams = params }
        (findViewById<LinearLayout>(R.id.ll_info).layoutParams as ConstraintLayout.LayoutParams).apply {
          /**信息栏水平居中*/
          startToStart = ConstraintSet.PARENT_ID
          endToEnd = ConstraintSet.PARENT_ID
          endToStart = ConstraintSet.UNSET
          // DEFAULT_VALUE is 0, clearing the landscape end margin so the info bar can center.
          marginEnd = DEFAULT_VALUE
        }.also { params -> findViewById<LinearLayout>(R.id.ll_info).layoutParams = params }
      }
    }
    // Layout params were just replaced, so the cached touch bounds are read again from the remote
    // view once the new layout has been done.
    findViewById<ViewPager2>(R.id.vp_remote).post {
      remoteLeft = findViewById<ViewPager2>(R.id.vp_remote).x
      remoteRight = findViewById<ViewPager2>(R.id.vp_remote).x + findViewById<ViewPager2>(R.id.vp_remote).width
      remoteTop = findViewById<ViewPager2>(R.id.vp_remote).y
      remoteBottom = findViewById<ViewPager2>(R.id.vp_remote).y + findViewById<ViewPager2>(R.id.vp_remote).height
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      remoteLeft = findViewById<ViewPager2>(R.id.vp_remote).x
      remoteRight = findViewById<ViewPager2>(R.id.vp_remote).x + findViewById<ViewPager2>(R.id.vp_remote).width
      remoteTop = findViewById<ViewPager2>(R.id.vp_remote).y
      remoteBottom = findViewById<ViewPager2>(R.id.vp_remote).y + findViewById<ViewPager2>(R.id.vp_remote).height
      // Bounds are read here because views have their laid-out size once the window has focus; the
      // slop is the platform's scaled touch slop for this context.
      touchSlop = ViewConfiguration.get(this).scaledTouchSlop
    }
  }

  /**
   * 初始化推拉流引擎和远端画面适配器.
   */
  fun initEngines() {
    /**远端画面*/
    remoteAdapter = LcpsRemoteAdapter(factoryManager.eglBase.eglBaseContext)
    // The adapter and both engines share the factory manager's EGL context and
    // PeerConnectionFactory. Each engine's error lambda hops to the UI thread and opens the error
    // page with the error's text. The video sink callback is attached last, after both engines
    // exist.
    findViewById<ViewPager2>(R.id.vp_remote).adapter = remoteAdapter
    /**推流*/
    pushEngine = LcpsPushEngine(
      factoryManager.peerConnectionFactory, factoryManager.eglBase.eglBaseContext,
      pushEnabled,
      url, stream,
      findViewById(R.id.sv_local),
      TrackEnabledUpdater(this),
      ReconnectStateListener(this),
      { runOnUiThread { stopStream(it.toString()) } }
    )
    /**拉流*/
    pullEngine = LcpsPullEngine(factoryManager.peerConnectionFactory, url, stream,
      ControllerCreator(this),
      PullIceConnectedListener(this),
      { runOnUiThread { stopStream(it.toString()) } })
    /**开始渲染远端画面*/
    remoteAdapter?.videoSinkCallback = VideoSinkUpdater(this)
  }

  /**
   * 设置摄像头状态.
   */
  fun setCameraEnabled(enabled: Boolean) {
    // Only the track's enabled flag changes, so capture keeps running; the local view turns
    // INVISIBLE and keeps its space, and the "camera closed" label is shown in its place.
    videoEnabled = enabled
    pushEngine?.videoTrack?.setEnabled(enabled)
    findViewById<ImageButton>(R.id.ib_camera).setImageDrawable(
      ContextCompat.getDrawable(
        this,
        if (enabled) R.drawable.ic_camera_up
        else R.drawable.ic_camera_down
      )
    )
    findViewById<ImageButton>(R.id.ib_camera).imageTintList =
      getColorStateList(if (enabled) R.color.white else R.color.red)
    findViewById<SurfaceViewRenderer>(R.id.sv_local).visibility =
      if (enabled) View.VISIBLE else View.INVISIBLE
    findViewById<TextView>(R.id.tv_camera_close).visibility =
      if (enabled) View.GONE else View.VISIBLE
  }

  /**
   * 设置麦克风状态.
   */
  fun setMicrophoneEnabled(enabled: Boolean) {
    // Only the audio track's enabled flag and the icon change; the volume cover reacts through
    // audioEnabled.
    audioEnabled = enabled
    pushEngine?.audioTrack?.setEnabled(enabled)
    findViewById<ImageButton>(R.id.ib_microphone).setImageDrawable(
      ContextCompat.getDrawable(
        this,
        if (enabled) R.drawable.ic_microphone_up
        else R.drawable.ic_microphone_down
      )
    )
    findViewById<ImageButton>(R.id.ib_microphone).imageTintList =
      getColorStateList(if (enabled) R.color.white else R.color.red)
  }

  /**
   * 监听自动重连的状态.
   */
  fun updateReconnectState(lockReconnection: Boolean) {
    // Does nothing unless reconnectState is true. true reports a failure: the third one in a row
    // shows the manual reconnect button and runs the failure runnable. false reports success: it
    // hides the button and runs the success runnable. Both outcomes clear the flag and the count.
    // View changes go through runOnUiThread, so this can be called from any thread.
    if (reconnectState) {
      if (lockReconnection) {
        reconnectCount++
        if (reconnectCount >= 3) {
          runOnUiThread {
            findViewById<ImageButton>(R.id.ib_reconnect).visibility = View.VISIBLE
          }
          runOnUiThread(ReconnectFailureRunnable(this))
          reconnectState = false
          reconnectCount = 0
        }
      } else {
        runOnUiThread {
          findViewById<ImageButton>(R.id.ib_reconnect).visibility = View.GONE
        }
        runOnUiThread(ReconnectSuccessRunnable(this))
        reconnectState = false
        reconnectCount = 0
      }
    }
  }

  /**
   * 跳转错误页并结束当前页面.
   */
  private fun stopStream(error: String) {
    // Opens the error page with the message under key_error, then finishes this activity, which
    // leads to onDestroy and the full release.
    val intent = Intent(this, LcpsErrorActivity::class.java)
    intent.putExtra("key_error", error)
    ActivityUtils.startActivity(this, intent)
    ActivityUtils.finishActivity(this, false)
  }

  /**releaseControllerEngine*/
  private fun releaseControllerEngine() {
    /**关闭mqtt*/
    LcpsTallyDMS.apply {
      // MQTT is closed only if the tally link was started; clearing the flag lets onResume start
      // it again.
      if (initialized) mqttManager.close()
      LogUtils.dTag(tag, "DMS关闭")
      initialized = false
    }
    releaseResources()
  }

  /**关闭连接，释放推拉流引擎和渲染层*/
  fun releaseResources() {
    /**关闭websocket*/
    controller?.also { c ->
      if (!c.stopped) {
        /**通知其他端本画面已下麦*/
        val message = JsonObject()
        // The message has the form {"event":"connect_status","data":{"index":...,
        // "value":"stopStream","info":...}}; info counts pictures from 1, so channel 0 is
        // announced as picture 1.
        message.addProperty("event", "connect_status")
        val data = JsonObject()
        data.addProperty("index", c.channel.toString())
        data.addProperty("value", "stopStream")
        data.addProperty("info", "画面" + (c.channel + 1) + "已下麦")
        message.add("data", data)
        try {
          // A failed send is only logged, so teardown still goes ahead.
          c.webSocket?.send(message.toString())
        } catch (e: Exception) {
          e.printStackTrace()
        }
        // The stopped flag makes this block run once per controller, even if releaseResources is
        // called again.
        c.stopped = true
        if (c.webSocket?.socket?.isConnected == true) {
          // 1000 is the WebSocket normal-closure code; close is called only while the socket
          // reports connected.
          c.webSocket?.close(1000)
        }
        c.controllerEvent.apply {
          // Clearing the event handlers keeps late controller events from reaching an activity
          // that is being torn down.
          onConnectionChanged = null
          onProgressChanged = null
          onMuteChanged = null
          onPlay = null
          onPause = null
          onStop = null
          onRetry = null
          onMessage = null
        }
      }
    }
    /**释放拉流、推流引擎和渲染层*/
    pullEngine?.apply {
      // The sink is detached before the peer connection closes, so no frames go to renderers that
      // are about to be released.
      setVideoSink(null)
      socket?.close()
      peerConnection?.close();peerConnection?.dispose();peerConnection = null
      remoteStream = null
      remoteAudioTrack = null
      remoteVideoTrack = null
    }
    pushEngine?.apply {
      /**先停止推流*/
      peerConnections.forEach { entry ->
        entry.value.run {
          // Each push connection is closed before being disposed, and the map is then emptied.
          close();dispose()
        }
      }
      peerConnections.clear()
      socket?.close()
      // Capture is stopped before the capturer is disposed; the helper and the sources are then
      // disposed and set to null.
      capturer?.stopCapture();capturer?.dispose()
      surfaceTextureHelper?.dispose()
      videoSource?.dispose()
      audioSource?.dispose()

      capturer = null
      surfaceTextureHelper = null
      videoSource = null
      audioSource = null
    }
    // The local renderer is released here, before the EGL context it was set up with is released
    // in onDestroy.
    findViewById<SurfaceViewRenderer>(R.id.sv_local).release()
    remoteAdapter?.apply {
      videoSinkCallback = null
      // Every remote renderer is released and the lists are cleared, so the adapter holds no views
      // once it is detached.
      renderers.forEach { renderer -> renderer.release() }
      renderers.clear()
      occlusionViews.clear()
    }
    // The adapter is detached from the ViewPager before all references are set to null.
    findViewById<ViewPager2>(R.id.vp_remote).adapter = null
    remoteAdapter = null
    controller = null
    pullEngine = null
    pushEngine = null
  }

  override fun onResume() {
    super.onResume()

    /**解析配置*/
    if (!LcpsTallyDMS.initialized) {
      // From Android O upward, the tally link is started only while the app is in the foreground;
      // older versions start it whenever it is not yet initialized. Empty strings are passed when
      // the topic or sub key extras are missing.
      if (DeviceUtils.getSDKVersionCode() >= Build.VERSION_CODES.O) {
        if (AppUtils.isAppForeground()) {
          LcpsTallyDMS.initDMS(
            application,
            intent.extras?.getString("key_topic") ?: "",
            intent.extras?.getString("key_sub_key") ?: "",
          ) { tallyColor ->
            applyTallyColor(this, tallyColor)
          }
        }
      } else LcpsTallyDMS.initDMS(
        application,
        intent.extras?.getString("key_topic") ?: "",
        intent.extras?.getString("key_sub_key") ?: "",
      ) { tallyColor ->
        applyTallyColor(this, tallyColor)
      }
    }
  }

  override fun onDestroy() {
    timerTask?.cancel()
    timer.value.cancel()
    // The stop request is queued first, before teardown releases the connections.
    ApiClient.lcpsApi().stopLiving().enqueue(StopLivingCallback(this))

    /**释放连接*/
    releaseControllerEngine()

    /**结束*/
    factoryManager.isRunning = false
    // The factory and the EGL context go last, because the engines and renderers released above
    // were created from them.
    factoryManager.run {
      peerConnectionFactory.dispose()
      eglBase.apply { release() }
    }
    super.onDestroy()
  }

  /**
   * 根据Tally状态设置信息栏颜色.
   */
  private fun applyTallyColor(color: TallyColor) {
    // The info bar keeps its background drawable and only its tint is replaced with the tally
    // colour's ARGB value.
    findViewById<LinearLayout>(R.id.ll_info).backgroundTintList =
      ColorStateList.valueOf(color.argb)
  }

  /**初始化常量*/
  companion object {

    /**
     * Margin value that portrait layout uses to reset the info bar's end margin.
     */
    const val DEFAULT_VALUE = 0

    /**跳转错误页，供控制器事件使用*/
    fun showError(activity: LcpsPlayActivity, error: String) {
      // Can be called from any thread: the error page is opened on the UI thread.
      activity.runOnUiThread { activity.stopStream(error) }
    }

    /**connected为true表示已连接，与[updateReconnectState]的参数相反*/
    fun updateReconnectState(activity: LcpsPlayActivity, connected: Boolean) {
      // Inverts the flag, so connected = false is counted as a failure and connected = true as a
      // success.
      activity.updateReconnectState(!connected)
    }

    fun applyTallyColor(activity: LcpsPlayActivity, color: TallyColor) {
      // Tally callbacks are moved onto the UI thread before the view is tinted.
      activity.runOnUiThread { activity.applyTallyColor(color) }
    }
  }
}
