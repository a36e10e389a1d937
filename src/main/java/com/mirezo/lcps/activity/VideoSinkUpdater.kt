package com.mirezo.lcps.activity

import kotlin.jvm.internal.Lambda

import org.webrtc.VideoSink

class VideoSinkUpdater(private val activity: LcpsPlayActivity) : Lambda<Unit>(
    1
), Function1<VideoSink, Unit> {
    override fun invoke(p1: VideoSink) {
        // Does nothing while pullEngine is null, so the sink is dropped.
        activity.pullEngine?.setVideoSink(p1)
    }
}
