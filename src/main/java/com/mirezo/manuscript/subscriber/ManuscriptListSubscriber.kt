/*
 * Collects nullable callbacks for manuscript list events. Each helper function stores its lambda
 * into one property, so a later call replaces the earlier handler, and callers must null-check
 * before invoking.
 */
package com.mirezo.manuscript.subscriber

import com.mirezo.manuscript.net.response.ManuscriptFromDrafts

//手稿列表
class ManuscriptListSubscriber {
	//item内交互
	var onItemAction: ((String, String, String) -> Unit)? = null

	//状态改变
	var onPageChanged: ((Int) -> Unit)? = null

	//查看全部审核中稿件
	var onWatchAllClick: (() -> Unit)? = null

	//草稿箱回调
	var onDraftSelected: ((Int) -> Unit)? = null

	/**
	 * Receives the whole draft record rather than an index, unlike onDraftSelected.
	 */
	var onDraftDeleted: ((ManuscriptFromDrafts) -> Unit)? = null

	fun previewManuscript(action: (String, String, String) -> Unit) { onItemAction = action }

	fun watchAllAudit(action: () -> Unit) { onWatchAllClick = action }

	fun editManuscript(action: (Int) -> Unit) { onDraftSelected = action }

	fun deleteManuscript(action: (ManuscriptFromDrafts) -> Unit) { onDraftDeleted = action }
}
