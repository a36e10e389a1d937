/*
 * Passes an item by calling auditItem with code 1 and the item's id.
 */
package com.mirezo.teletext.activity

class ItemPassAction internal constructor(private val owner: EditSubscriberInit) : (Int) -> Unit {
    override fun invoke(id: Int) {
        owner.activity.auditItem(1, id)
    }
}
