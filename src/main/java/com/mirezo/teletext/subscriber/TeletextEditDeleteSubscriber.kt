/*
 * Optional callbacks to edit, delete or open a teletext item; each is null until assigned.
 */
package com.mirezo.teletext.subscriber

import com.mirezo.teletext.net.response.Teletext

class TeletextEditDeleteSubscriber {
    var onEdit: ((teletext: Teletext) -> Unit)? = null
    var onDelete: ((teletext: Teletext) -> Unit)? = null
    var onOpen: ((id: Int, title: String) -> Unit)? = null
}
