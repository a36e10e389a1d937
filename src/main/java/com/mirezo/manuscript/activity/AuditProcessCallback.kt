/*
 * Turns the fetched audit processes into a choice for the user. An empty list opens a confirmation
 * dialog whose positive button goes to PublishWithoutAuditListener. Otherwise a single-choice
 * dialog lists each process title, with Confirm handled by ConfirmProcessListener. The loader is
 * dismissed first in both outcomes, and the error path only toasts.
 */
package com.mirezo.manuscript.activity

import androidx.appcompat.app.AlertDialog
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.manuscript.R
import com.mirezo.manuscript.net.response.AuditProcess

class AuditProcessCallback(val activity: CreateEditManuscriptActivity) : CommonCallback<List<AuditProcess>>() {

	override fun onSuccess(processList: List<AuditProcess>) {
		MireZoLoader.dismissAll()
		if (processList.isEmpty()) {
			activity.showDialog(message = "\u5f53\u524d\u65e0\u5ba1\u6838\u6d41\u7a0b,\u662f\u5426\u76f4\u63a5\u53d1\u5e03", onPositiveClick = PublishWithoutAuditListener(this))
			return
		}

		val items = Array(processList.size) { index -> processList[index].title }
		// The last process with isSelect == 1 becomes the preselected row. If none is flagged,
		// selectedProcessIndex keeps its earlier value.
		for ((index, process) in processList.withIndex()) {
			if (process.isSelect == 1) {
				activity.selectedProcessIndex = index
			}
		}

		val alertDialog = AlertDialog.Builder(activity).setTitle(R.string.please_select_audit_process)
				.setSingleChoiceItems(items, activity.selectedProcessIndex, ProcessIndexListener(activity))
				.setPositiveButton(R.string.confirm, ConfirmProcessListener(activity, processList))
				.setNegativeButton(R.string.cancel, NoOpClickListener)
				.create()

		// Outside taps are ignored, so the dialog closes through its buttons.
		alertDialog.setCanceledOnTouchOutside(false)
		alertDialog.show()
	}

	override fun onError(e: Exception) {
		MireZoLoader.dismissAll()
		activity.showErrorToast("\u83b7\u5f97\u5ba1\u6838\u6d41\u7a0b\u5931\u8d25 ${e.message}")
	}
}
