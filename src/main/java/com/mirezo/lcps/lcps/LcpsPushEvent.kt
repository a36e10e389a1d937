/*
 * Signalling callbacks that drive LcpsPushEngine; each per-peer method carries the id that selects
 * one remote connection.
 */
package com.mirezo.lcps.lcps

import com.google.gson.JsonArray
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

interface LcpsPushEvent {
    fun onError(t: Throwable)
    fun closePeer(id: String)
    fun addRemoteIceCandidate(id: String, iceCandidate: IceCandidate)
    fun setRemoteSdp(id: String, sdp: SessionDescription)
    fun createPeerConnection(id: String, iceServers: JsonArray)
}
