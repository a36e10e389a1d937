/*
 * Asks for confirmation before deleting an item. auditItem runs with code 4 only after the user
 * confirms.
 */
package com.mirezo.teletext.activity

class ItemDeleteAction internal constructor(internal val owner: EditSubscriberInit) : (Int) -> Unit {
    override fun invoke(id: Int) {
        owner.activity.showDialog(
            message = "请确认是否删除本条图文直播",
            onPositiveClick = ItemDeleteConfirmAction(this, id))
    }
}
