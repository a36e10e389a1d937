/*
 * Opens ReviewImageActivity for the tapped cover with request code 121. It passes the activity's
 * cover Uri list, the tapped position and a false review-only flag in the bundle.
 */
package com.mirezo.manuscript.activity

import android.os.Bundle
import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.library.activity.ReviewImageActivity

internal class PreviewCoverAction(private val owner: CoverSubscriberInit) : (Int) -> Unit {

    override fun invoke(position: Int) {
        val bundle = Bundle().apply {
            putParcelableArrayList("key_uri_list", owner.activity.coverUriList)
            putInt("key_position", position)
            putBoolean("key_is_only_review", false)
        }
        ActivityUtils.startActivityForResult(bundle, owner.activity,
            ReviewImageActivity::class.java, 121)
    }
}
