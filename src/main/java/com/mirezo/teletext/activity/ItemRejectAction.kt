/*
 * Rejects an item by calling auditItem with code 2 and the item's id.
 */
package com.mirezo.teletext.activity

class ItemRejectAction internal constructor(private val owner: EditSubscriberInit) : (Int) -> Unit {
    override fun invoke(id: Int) {
        owner.activity.auditItem(2, id)
    }
}
