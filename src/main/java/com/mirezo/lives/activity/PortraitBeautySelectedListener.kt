/*
 * Maps the beauty radio buttons onto the pusher's beauty manager. Each choice sets beauty,
 * whiteness and ruddiness together, so no level is left over from the previous preset: going from
 * severe to mild drops 9/9/3 straight to 3/3/1.
 */
package com.mirezo.lives.activity

import android.widget.RadioGroup
import com.mirezo.lives.R

/**
 * see [LivePushPortraitActivity.onCreate]
 * 美颜选择
 *
 */
class PortraitBeautySelectedListener(private val activity: LivePushPortraitActivity) : RadioGroup.OnCheckedChangeListener {
    /**
     * group is nullable and unused; only checkedId chooses the branch, by comparing it with the
     * four rb_beauty ids.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Beauty and whiteness go up in steps of 3 and ruddiness in steps of 1: none 0/0/0, mild
        // 3/3/1, moderate 6/6/2, severe 9/9/3. Any other id leaves the levels as they are.
        when (checkedId) {
            R.id.rb_beauty_null ->{
                // All three levels at zero switch the effect off.
                activity.pusher.beautyManager.setBeautyLevel(0f)
                activity.pusher.beautyManager.setWhitenessLevel(0f)
                activity.pusher.beautyManager.setRuddyLevel(0f)
            }
            // Ruddiness is always a third of the other two levels: 1 with 3, 2 with 6, 3 with 9.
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
