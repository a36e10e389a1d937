/*
 * Completes the start-live flow after the server answers startLiving. On failure it drops the
 * loader and shows an error. On success it sets the tally colour and DMS topics, switches the
 * audio config when a Bluetooth headset is connected, and starts the pusher on publishUrl. Only a
 * zero return moves the page into the live state.
 */
package com.mirezo.lives.activity

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.lives.R
import com.mirezo.lives.dms.LivePushDMS
import com.mirezo.lives.net.response.LiveStartResponse
import com.mirezo.lives.utils.Action
import com.mirezo.lives.utils.TallyColor
import com.tencent.bugly.crashreport.CrashReport

/**
 * Takes the portrait activity type, so the landscape subclass can pass itself too.
 */
class StartPushCallback(
    private val activity: LivePushPortraitActivity
) : CommonCallback<LiveStartResponse>() {

    /**
     * A null or blank error message falls back to a generic text.
     */
    override fun onError(e: java.lang.Exception) {
        // Dismissed first, so the loader is cleared on the error path as well as on success.
        MireZoLoader.dismissAll()
        val message = e.message
        if (message.isNullOrBlank()) {
            activity.showErrorToast("开启推流失败,请重试")
        } else {
            activity.showErrorToast(message)
        }
    }

    /**
     * tallyStatus is used directly as an index into TallyColor.values(), so it has to follow the
     * enum's declaration order.
     */
    override fun onSuccess(t: LiveStartResponse) {
        // Platform 6 gets a fixed tally colour and subscribes to no DMS topics; elsewhere
        // tallyStatus must be a valid TallyColor index.
        if (activity.platform == 6) {
            (activity.getView(R.id.tv_tally) as TextView).backgroundTintList =
                activity.getColorStateList(R.color.alpha_black)
        } else {
            (activity.getView(R.id.tv_tally) as TextView).backgroundTintList =
                ColorStateList.valueOf(TallyColor.values()[t.tallyStatus].colorValue)
            // Every topic in the reply is subscribed in order; an empty list subscribes none.
            t.dmsTopic.forEach {
                LivePushDMS.subscribeTopic(it)
            }
        }
        // The loader is dismissed before the push starts, whatever its result.
        MireZoLoader.dismissAll()
        // Switch the voice type while a headset is connected over Bluetooth
        if (BluetoothAdapter.getDefaultAdapter()?.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
            // The config is handed to the pusher again so volume type 2 is in place before
            // startPusher.
            activity.config.setVolumeType(2)
            // Reached only when the headset profile reports connected; with no Bluetooth adapter
            // the safe call yields null, which never equals STATE_CONNECTED.
            activity.pusher.setConfig(activity.config)
        }
        // Return codes: 0 started, -1 already pushing, -5 reported to crash reporting with package
        // and device model, anything else shown as is.
        activity.pusher.startPusher(activity.publishUrl.trim().toString()).also {
            // it is startPusher's return code for the trimmed publishUrl, so surrounding
            // whitespace never reaches the pusher.
            when (it) {
                0 -> {
                    activity.showToast("直播开始")
                    activity.continueHeartBeat()
                    activity.startTimer()
                    // Applies Action.Pause, the action that PortraitActionClickListener maps to
                    // pausePush, so the next tap pauses the stream.
                    activity.applyAction(Action.Pause)
                    (activity.getView(R.id.tv_tally) as TextView).visibility = View.VISIBLE
                    (activity.getView(R.id.tv_speed) as TextView).visibility = View.VISIBLE
                    (activity.getView(R.id.tv_bitrate_tip) as TextView).visibility = View.VISIBLE
                    activity.vibrate()
                    // Local recording starts only after a successful push.
                    if (activity.localRecordingLazy.value) {
                        // Reading localRecordingLazy.value runs its initializer the first time it
                        // is read.
                        activity.startLocalRecord()
                    }
                }

                -1 -> activity.showErrorToast("当前已经处于推流状态")

                -5 -> {
                    activity.showErrorToast("推流失败,请提交反馈告知官方人员:-5")
                    CrashReport.postCatchedException(RuntimeException("无许可\nlicense_url:http://license.vod2.myqcloud.com/license/v1/LICENSE_ID_PLACEHOLDER/TXLiveSDK.licence\nlicense_key:LICENSE_KEY_PLACEHOLDER\npackageName:${AppUtils.getAppPackageName()}model:${DeviceUtils.getModel()}"))
                }

                else -> {
                    // Any other code appears in the toast as its number, for example 推流处于未知状态:-3.
                    activity.showErrorToast("推流处于未知状态:$it")
                }
            }
        }
    }
}
