package com.mirezo.teletext.activity

import android.content.DialogInterface

/**
 * The id is fixed when the dialog opens, not when it is confirmed.
 */
class ItemDeleteConfirmAction internal constructor(private val owner: ItemDeleteAction, private val id: Int) : (DialogInterface,Int) -> Unit {
    override fun invoke(di: DialogInterface, i: Int) {
        owner.owner.activity.auditItem(4, id)
    }
}
