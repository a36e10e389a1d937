/*
 * Logs each PeerConnection.Observer callback under the tag given at construction, so subclasses
 * can override just the events they act on. For ICE candidates it logs the candidate's SDP line.
 * Only onRemoveStream does more than log: it disposes the removed stream.
 */
package com.mirezo.lcps.webrtc

import com.blankj.utilcode.util.LogUtils

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/**
 * Open so subclasses can extend it; an override that skips super loses the log line and, for
 * onRemoveStream, the disposal.
 */
open class CommonPeerConnectionObserver(private val tag: String) : PeerConnection.Observer {
    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
        LogUtils.dTag(tag, "onSignalingChange: $newState")
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        LogUtils.dTag(tag, "onIceConnectionChange: $newState")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        LogUtils.dTag(tag, "onIceConnectionReceivingChange: $receiving")
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
        LogUtils.dTag(tag, "onIceGatheringChange: $newState")
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        LogUtils.dTag(tag, "sdp: ${candidate.sdp}")
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
        LogUtils.dTag(tag, "onIceCandidatesRemoved")
    }

    override fun onAddStream(stream: MediaStream?) {
        LogUtils.dTag(tag, "onAddStream")
    }

    override fun onRemoveStream(stream: MediaStream?) {
        LogUtils.dTag(tag, "onRemoveStream")
        // The safe call skips a null stream; a non-null stream is disposed here, so it must not be
        // used after this callback.
        stream?.dispose()
    }

    override fun onDataChannel(dataChannel: DataChannel?) {
        LogUtils.dTag(tag, "onDataChannel")
    }

    override fun onRenegotiationNeeded() {
        LogUtils.dTag(tag, "onRenegotiationNeeded")
    }

    override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
        LogUtils.dTag(tag, "onAddTrack")
    }

}
