/*
 * Shows the podium speakers state on the voice icon. When the speakers are on, the icon uses the
 * speakers-on drawable tinted white. When they are off, it uses the speakers-off drawable tinted
 * red. The code runs on the UI thread after PodiumStatusListener posts it.
 */
package com.mirezo.lcps.activity

import android.content.res.ColorStateList
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.mirezo.lcps.R

class PodiumStatusRunnable(private val listener: PodiumStatusListener, private val speakersOn: Boolean) :
    Runnable {
    override fun run() {
        listener.configurer.activity.apply {
            findViewById<ImageView>(R.id.iv_voice).setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    if (speakersOn) R.drawable.ic_speakers_on else R.drawable.ic_speakers_off
                )
            )
            findViewById<ImageView>(R.id.iv_voice).imageTintList = ColorStateList.valueOf(
                getColor(if (speakersOn) R.color.white else R.color.red)
            )
        }
    }
}
