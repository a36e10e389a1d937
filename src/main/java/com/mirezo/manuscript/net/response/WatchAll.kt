/*
 * A list row for multi-type adapters that always reports item type 2.
 */
package com.mirezo.manuscript.net.response

import com.chad.library.adapter.base.entity.MultiItemEntity

data class WatchAll(
	val canClick: Boolean,
	val info: String
) : MultiItemEntity {
	override val itemType: Int
		get() = 2
}
