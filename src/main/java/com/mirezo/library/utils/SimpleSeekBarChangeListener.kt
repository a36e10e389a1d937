/*
 * Gives empty bodies for all three SeekBar callbacks, so subclasses override only the ones they
 * need.
 */
package com.mirezo.library.utils

import android.widget.SeekBar

abstract class SimpleSeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seek: SeekBar?) {}
    override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {}
    override fun onStopTrackingTouch(seek: SeekBar?) {}
}
