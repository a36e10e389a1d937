package com.mirezo.lcps.activity

/**
 * Receives the podium speakers state and applies it to the voice icon on the UI thread.
 */
class PodiumStatusListener(val configurer: ControllerEventConfigurer) : (Boolean) -> Unit {
    override fun invoke(speakersOn: Boolean) {
        configurer.activity.runOnUiThread(PodiumStatusRunnable(this, speakersOn))
    }
}
