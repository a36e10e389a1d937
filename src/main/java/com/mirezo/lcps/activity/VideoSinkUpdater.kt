/*
 * A function of type (VideoSink) -> Unit, the same type as LcpsRemoteAdapter.videoSinkCallback,
 * that points the activity's pullEngine output at the given sink.
 */
package com.mirezo.lcps.activity

import org.webrtc.VideoSink

class VideoSinkUpdater(private val activity: LcpsPlayActivity) : (VideoSink) -> Unit {
    override fun invoke(sink: VideoSink) {
        // Does nothing while pullEngine is null, so the sink is dropped.
        activity.pullEngine?.setVideoSink(sink)
    }
}
