/*
 * Handles taps on the edit screen's popup menu. Each position starts one action on the activity,
 * and the popup is dismissed afterwards in every case.
 */
package com.mirezo.manuscript.activity

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.blankj.utilcode.util.ActivityUtils

class PopupMenuItemListener(
    private val activity: CreateEditManuscriptActivity
) : AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Positions follow the popup's item order: 0 submits for review, 1 previews, 2 deletes after
        // confirmation. Any other position only dismisses.
        when (position) {
            0 -> {
                // The three flags are passed straight to submitContent, which decides what they
                // mean.
                activity.submitContent(false, true, true)
            }

            1 -> {
                // A manuscript id of -1 (never saved) blocks the preview.
                if (activity.manuscriptId == -1) {
                    activity.showErrorToast("预览前请先检查稿件内容")
                } else {
                    // The preview gets the activity's current title, author and preview URL under
                    // the same keys the passed-manuscript list sends.
                    val bundle = Bundle()
                    bundle.putString("key_title", activity.manuscriptTitle)
                    bundle.putString("key_author", activity.author)
                    bundle.putString("key_url", activity.previewUrl)
                    ActivityUtils.startActivity(bundle, activity, PreviewManuscriptActivity::class.java)
                }
            }

            // Deletion runs only from the dialog's positive button. Any other button leaves the
            // manuscript as it is.
            2 -> activity.showDialog(
                message = "请确认是否删除该稿件",
                onPositiveClick = { _, _ -> activity.deleteManuscript(activity) }
            )
        }
        // Does nothing when popupMenu is null.
        activity.popupMenu?.dismiss()
    }
}
