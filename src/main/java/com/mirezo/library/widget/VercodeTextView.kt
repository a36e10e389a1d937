/*
 * A code slot that swaps its background on every setText, before the text itself is set. One
 * drawable is used for empty text and another for any other text.
 */
package com.mirezo.library.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.mirezo.library.R

/**
 * Description : 验证码输入控件的数字输入框
 */
class VercodeTextView constructor(context: Context, attr: AttributeSet?) :
    AppCompatTextView(context, attr) {

    override fun setText(text: CharSequence?, type: BufferType?) {
        // For null text, text?.length is null rather than 0, so null gets the have-text
        // background.
        setBackgroundResource(if (text?.length == 0) R.drawable.bg_vercode_null_text else R.drawable.bg_vercode_have_text)
        super.setText(text, type)
    }

}
