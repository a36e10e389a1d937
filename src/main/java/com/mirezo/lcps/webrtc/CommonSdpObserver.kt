/*
 * Logs SDP create and set failures as errors and a successful creation with its type; onSetSuccess
 * does nothing, so subclasses override what they need.
 */
package com.mirezo.lcps.webrtc

import com.blankj.utilcode.util.LogUtils

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

open class CommonSdpObserver(private val tag: String) : SdpObserver {
    override fun onSetSuccess() {}
    override fun onSetFailure(msg: String?) {
        LogUtils.eTag(tag, "sdp 设置失败, $msg")
    }

    override fun onCreateFailure(msg: String?) {
        LogUtils.eTag(tag, "本地sdp创建失败, $msg")
    }

    override fun onCreateSuccess(sdp: SessionDescription) {
        LogUtils.dTag(tag, "sdp创建成功 ${sdp.type}")
    }

}
