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
        // Positions follow the popup's item order: 0 saves, 1 previews, 2 deletes after
        // confirmation. Any other position only dismisses.
        when (position) {
            0 -> {
                activity.saveManuscript(false, true, true)
            }

            1 -> {
                // A check status of -1 blocks the preview until the manuscript has been checked.
                if (activity.getCheckStatus() == -1) {
                    activity.showErrorToast("预览前请先检查稿件内容")
                } else {
                    val bundle = Bundle()
                    bundle.putString("key_title", activity.getManuscriptTitle())
                    bundle.putString("key_author", activity.getAuthor())
                    bundle.putString("key_url", activity.getUrl())
                    ActivityUtils.startActivity(bundle, activity, PreviewManuscriptActivity::class.java)
                }
            }

            2 -> activity.showDialog(
                message = "请确认是否删除该稿件",
                onConfirm = { _, _ -> activity.deleteManuscript() }
            )
        }
        // Runs for every position, including a blocked preview, so the popup always closes.
        activity.getMenuPopup()?.dismiss()
    }
}
