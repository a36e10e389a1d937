/*
 * Watches the editor text to warn when it reaches the 1000-character limit and to keep the count
 * label up to date.
 */
package com.mirezo.teletext.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.mirezo.teletext.R

/**
 * 对输入框输入的字数进行监听
 */
class WordLimitWatcher internal constructor(private val activity: TeletextRoomActivity) : TextWatcher {
    /**
     * Warns once the length the text will have reaches 1000. For example, 995 characters plus 5
     * new ones give 1000.
     */
    override fun beforeTextChanged(
        s: CharSequence?, start: Int, count: Int,
        after: Int
    ) {
        val afterLength = (s?.length ?: 0) - count + after
        if (afterLength >= 1000) {
            activity.showErrorToast("所输入标题超过上限")
        }
    }

    /**
     * Nothing happens during the change itself; the limit check runs before it and the count
     * update runs after it.
     */
    override fun onTextChanged(
        s: CharSequence?, start: Int, before: Int,
        count: Int
    ) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Shows the current length out of 1000. For example, 12 characters shows "12 / 1000", and
        // null text counts as zero.
        activity.findViewById<TextView>(R.id.tv_word_remaining)
            .text = "${s?.length ?: 0} / 1000"
    }
}
