/*
 * Maps the checked beauty preset to three levels on the pusher's beauty manager: smoothing,
 * whiteness and ruddiness. The presets climb in steps: none is 0/0/0, mild 3/3/1, moderate 6/6/2
 * and severe 9/9/3. In each preset ruddiness is a third of the other two levels. A checked id not
 * listed here changes nothing.
 */
package com.mirezo.lives.activity

import android.widget.RadioGroup
import com.mirezo.lives.R

class BeautySelectedListener(private val activity: LivePushLandscapeActivity) :
    RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Every branch sets all three levels, so picking a preset replaces the earlier one instead
        // of stacking on it.
        when (checkedId) {
            R.id.rb_beauty_null -> {
                activity.pusher.beautyManager.setBeautyLevel(0f)
                activity.pusher.beautyManager.setWhitenessLevel(0f)
                activity.pusher.beautyManager.setRuddyLevel(0f)
            }
            R.id.rb_beauty_mild -> {
                activity.pusher.beautyManager.setBeautyLevel(3f)
                activity.pusher.beautyManager.setWhitenessLevel(3f)
                activity.pusher.beautyManager.setRuddyLevel(1f)
            }
            R.id.rb_beauty_moderate -> {
                activity.pusher.beautyManager.setBeautyLevel(6f)
                activity.pusher.beautyManager.setWhitenessLevel(6f)
                activity.pusher.beautyManager.setRuddyLevel(2f)
            }
            R.id.rb_beauty_severe -> {
                activity.pusher.beautyManager.setBeautyLevel(9f)
                activity.pusher.beautyManager.setWhitenessLevel(9f)
                activity.pusher.beautyManager.setRuddyLevel(3f)
            }
        }
    }
}
