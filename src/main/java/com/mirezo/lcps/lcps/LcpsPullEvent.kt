/*
 * Callbacks through which LcpsPullSocket hands signaling messages and errors to LcpsPullEngine.
 */
package com.mirezo.lcps.lcps

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

interface LcpsPullEvent {
    fun onError(t: Throwable)
    fun onRemoteOffer(sdp: SessionDescription)
    fun onPublishStopped()
    fun onPublishStarted()
    fun onIceCandidate(iceCandidate: IceCandidate)
}
