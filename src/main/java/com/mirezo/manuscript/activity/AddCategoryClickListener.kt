/*
 * Opens a dialog for naming a new category and sends the name to the server on confirm. The dialog
 * is built on the first click and stored on the activity, and later clicks reuse it, so the same
 * EditView and listeners serve every showing. Confirming reads the text, enqueues the create
 * request and clears the field. AddCategoryCallback then handles the reply.
 */
package com.mirezo.manuscript.activity

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.mirezo.library.net.ApiClient
import com.mirezo.library.widget.EditView
import com.mirezo.manuscript.R
import com.mirezo.manuscript.net.manuscriptApi

internal class AddCategoryClickListener(private val activity: CreateEditManuscriptActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Only the first click builds the dialog; every later click skips this block and shows the
        // cached dialog with the same input field.
        if (activity.addCategoryDialog == null) {
            val editView = EditView(activity, null).apply {
                setMaxLength(12)
            }
            activity.addCategoryDialog = AlertDialog.Builder(activity)
                .setTitle("新建分类")
                .setView(editView)
                .setPositiveButton(R.string.confirm, AddCategoryPositiveListener(activity, editView))
                .setNegativeButton(R.string.cancel, AddCategoryCancelListener(editView))
                .create()
        }
        // The non-null assertion relies on the block above having assigned the dialog on this or
        // an earlier click.
        activity.addCategoryDialog!!.show()
    }

}

class AddCategoryPositiveListener(
    private val activity: CreateEditManuscriptActivity,
    private val editView: EditView
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // The text is read before the field is cleared below. The clearing happens even if the
        // request later fails.
        val content = editView.getEditContent()
        ApiClient.manuscriptApi.createCategory(content)
            .enqueue(AddCategoryCallback(activity))
        editView.clearEditText()
    }
}
