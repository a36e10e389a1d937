package com.mirezo.manuscript.activity

import android.content.DialogInterface
import com.mirezo.library.net.ApiClient
import com.mirezo.library.widget.EditView
import com.mirezo.manuscript.net.manuscriptApi

class AddCategoryClickListener(
    private val activity: CreateEditManuscriptActivity,
    private val editView: EditView
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // The text is read before the field is cleared below. The clearing happens even if the
        // request later fails.
        val content = editView.editContent
        ApiClient.instance.manuscriptApi().addCategory(content)
            .enqueue(AddCategoryCallback(activity))
        editView.clearEditText()
    }
}
