package com.mirezo.teletext.activity

import android.content.DialogInterface

/**
 * The position is fixed when the dialog opens, not when it is confirmed.
 */
class ItemDeleteConfirmAction internal constructor(private val owner: ItemDeleteAction, private val position: Int) : (DialogInterface,Int) -> Unit {
    override fun invoke(di: DialogInterface, i: Int) {
        owner.owner.activity.auditItem(4, position)
    }
}
