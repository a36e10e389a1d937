/*
 * Holds optional event callbacks for a controller; each setter below stores its block in one of
 * the constructor's nullable fields, replacing any handler set before, and a field that no setter
 * fills stays null.
 */
package com.mirezo.lcps.lcps

class LcpsControllerEvent(
    var onConnectionChanged: ((connected: Boolean) -> Unit)? = null,
    var onProgressChanged: ((progress: Int) -> Unit)? = null,
    var onMuteChanged: ((mute: Boolean) -> Unit)? = null,
    var onPlay: ( () -> Unit)? = null,
    var onPause: ( () -> Unit)? = null,
    var onStop: ( () -> Unit)? = null,
    var onRetry: ( () -> Unit)? = null,
    var onMessage: ((message: String) -> Unit)? = null,
) {
    fun connected(block: (Boolean) -> Unit) { onConnectionChanged = block }
    fun pageCount(block: (Int) -> Unit) { onProgressChanged = block }
    fun podiumStatus(block: (Boolean) -> Unit) { onMuteChanged = block }
    /**
     * occupied fills onPlay, and the next three fill onStop, onPause and onRetry in that order.
     */
    fun occupied(block: () -> Unit) { onPlay = block }
    fun forcedOffline(block: () -> Unit) { onStop = block }
    fun centerClose(block: () -> Unit) { onPause = block }
    fun networkError(block: () -> Unit) { onRetry = block }
    fun error(block: (String) -> Unit) { onMessage = block }
}
