package com.mirezo.lives.activity

import com.mirezo.library.net.ApiClient
import com.mirezo.lives.net.livesPushApi
import java.util.TimerTask

class ContinueHeartBeatTask(private val activity: LivePushPortraitActivity) : TimerTask() {
    override fun run() {
        // The timestamp is sent in whole seconds, so 12345 ms becomes 12.
        livesPushApi(ApiClient.getInstance())
            .keepLivingHeartBeat(activity.netSpeed.toString(), (System.currentTimeMillis() / 1000L).toString())
            .enqueue(KeepLivingHeartBeatCallback())
    }
}
