/*
 * Callbacks through which the push connection delivers comments and tally colour changes.
 */
package com.mirezo.lives.dms

import com.mirezo.lives.net.response.Comment
import com.mirezo.lives.utils.TallyColor

interface LivePushSubscriber {

    fun onCommentReceived(comment: Comment)

    fun onTallyChanged(tallyColor: TallyColor)
}
