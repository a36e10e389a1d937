/*
 * Applies the filter that matches the checked radio button. None clears the filter with null and
 * strength 0. Fresh, bright and warm each load their drawable as a bitmap through
 * ImageUtils.getBitmap and set strength 0.3. A checked id not listed leaves the current filter
 * unchanged.
 */
package com.mirezo.lives.activity

import android.widget.RadioGroup
import com.blankj.utilcode.util.ImageUtils
import com.mirezo.lives.R

class FilterSelectedListener(private val activity: LivePushLandscapeActivity) :
    RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.rb_filter_null -> {
                activity.pusher.beautyManager.setFilter(null)
                activity.pusher.beautyManager.setFilterStrength(0f)
            }
            R.id.rb_filter_fresh -> {
                // The bitmap is decoded again on every selection; nothing here keeps it for reuse.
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
