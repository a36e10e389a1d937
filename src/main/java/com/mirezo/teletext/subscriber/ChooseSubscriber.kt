package com.mirezo.teletext.subscriber

import android.net.Uri

/**
 * Each callback is optional and stays null until a caller assigns it.
 */
class ChooseSubscriber {
    var onPick: ((uri: Uri) -> Unit)? = null
    var onConfirm: ((chosenList: ArrayList<Uri>, chosenId: Int) -> Unit)? = null
    var onCancel: (() -> Unit)? = null
}
