package com.mirezo.lcps.activity

/**
 * Applies the activity's audio and video enabled flags to the push engine's tracks, and skips any
 * engine or track that is null.
 */
class TrackEnabledUpdater(private val activity: LcpsPlayActivity) : () -> Unit {
    override fun invoke() {
        activity.pushEngine?.audioTrack?.setEnabled(activity.audioEnabled)
        activity.pushEngine?.videoTrack?.setEnabled(activity.videoEnabled)
    }
}
