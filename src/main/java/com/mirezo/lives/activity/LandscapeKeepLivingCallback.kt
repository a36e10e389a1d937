/*
 * Receives the reply to the live heartbeat request and writes the returned text to the debug log
 * under the HeartBeat tag.
 */
package com.mirezo.lives.activity

import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.CommonCallback

//直播心跳请求的回调, 成功时打印返回内容
internal class LandscapeKeepLivingCallback : CommonCallback<String>() {
    override fun onSuccess(value: String) {
        LogUtils.d("HeartBeat", value)
    }

    /**
     * Failed heartbeats are ignored, with nothing logged or shown.
     */
    override fun onError(exception: Exception) {}
}
