/*
 * Mirrors the title field into a length counter shown against 64 and into the activity's title,
 * raising hasUnsavedChanges only when the text differs from the stored title.
 */
package com.mirezo.manuscript.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.mirezo.manuscript.R

internal class TitleTextWatcher(private val activity: CreateEditManuscriptActivity) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        val tvWordRemaining = activity.findViewById<TextView>(R.id.tv_word_remaining)
        tvWordRemaining.text = StringBuilder()
            .append(s?.length ?: 0)
            .append(" / 64")
            .toString()
        if (activity.manuscriptTitle != s.toString()) {
            activity.manuscriptTitle = s.toString()
            activity.hasUnsavedChanges = true
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // start + after is where the new text would end, so inserting one character at 63 gives 64
        // and warns.
        if (start + after >= 64) {
            activity.showErrorToast("已达到输入上限")
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
