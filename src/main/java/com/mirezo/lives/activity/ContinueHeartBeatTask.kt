package com.mirezo.lives.activity

import com.mirezo.library.net.ApiClient
import com.mirezo.lives.net.livesPushApi
import java.util.TimerTask

/**
 * One task serves both push screens (the landscape screen is a portrait screen).
 */
class ContinueHeartBeatTask(private val activity: LivePushPortraitActivity) : TimerTask() {
    /**
     * timer 每次调起此回调时，就把 netSpeed 和当前秒级时间戳作为心跳上报到后台
     */
    override fun run() {
        // The timestamp is in whole seconds, e.g. 12345678 ms sends "12345". The request is
        // queued, so run() does not wait for the reply.
        livesPushApi(ApiClient.instance).keepLiving(
            activity.netSpeed.toString(), (System.currentTimeMillis() / 1000).toString()
        ).enqueue(KeepLivingCallback())
    }
}
