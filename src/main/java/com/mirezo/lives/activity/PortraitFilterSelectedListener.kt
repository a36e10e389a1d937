/*
 * Applies a colour filter through the pusher's beauty manager when a filter radio button is
 * checked. Each preset loads its image from drawables and sets strength 0.3, while the none option
 * removes the filter and sets strength to 0.
 */
package com.mirezo.lives.activity

import android.widget.RadioGroup
import com.blankj.utilcode.util.ImageUtils
import com.mirezo.lives.R

/**
 * see [LivePushPortraitActivity.onCreate]
 * 滤镜选择
 *
 */
class PortraitFilterSelectedListener(private val activity: LivePushPortraitActivity) : RadioGroup.OnCheckedChangeListener {
    /**
     * group is unused; only checkedId chooses the branch.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Every preset filter uses strength 0.3, and choosing none clears the bitmap and sets
        // strength 0. Any other id keeps the current filter.
        when (checkedId) {
            R.id.rb_filter_null -> {
                // Strength is also reset to 0, so the none state does not keep the 0.3 left by a
                // preset.
                activity.pusher.beautyManager.setFilter(null)
                activity.pusher.beautyManager.setFilterStrength(0f)
            }
            R.id.rb_filter_fresh -> {
                // The filter bitmap is decoded from drawables again on every selection.
                activity.pusher.beautyManager.setFilter(ImageUtils.getBitmap(R.drawable.filter_qingxin))
                activity.pusher.beautyManager.setFilterStrength(0.3f)
            }
            R.id.rb_filter_bright -> {
                activity.pusher.beautyManager.setFilter(ImageUtils.getBitmap(R.drawable.filter_white))
                activity.pusher.beautyManager.setFilterStrength(0.3f)
            }
            R.id.rb_filter_warm -> {
                activity.pusher.beautyManager.setFilter(ImageUtils.getBitmap(R.drawable.filter_yinghong))
                activity.pusher.beautyManager.setFilterStrength(0.3f)
            }
        }
    }
}
