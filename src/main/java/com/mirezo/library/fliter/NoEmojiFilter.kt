/*
 * Input filter that rejects a whole typed or pasted chunk when it holds any character outside the
 * pattern's allowed ranges, CR and LF.
 */
package com.mirezo.library.fliter

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

/**
 * 过滤emoji表情
 */
class NoEmojiFilter : InputFilter {

    /**
     * 过滤emoji表情的正则
     */
    val emojiPattern: Pattern = Pattern.compile(
        "[^ -~\u00a0-\u00be\u2e80-\ua4cf\uf900-\ufaff\ufe30-\ufe4f\uff00-\uffef\u0080-\u009f\u2000-\u201f\r\n]",
        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
    )

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence {
        val matcher = emojiPattern.matcher(source)
        // The match runs over the whole source, so one disallowed character drops all of it;
        // returning source keeps the input as typed.
        return if (matcher.find()) {
            ""
        } else source
    }

}
