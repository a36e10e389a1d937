/*
 * Wraps an EditText with a word-count label and an optional length limit. The limit lives in
 * maxLength: setMaxLength installs a LengthFilter and refreshes the label, while the watcher shows
 * an error toast as input reaches the limit and updates the label after every change. A maxLength
 * of 0 turns off both the toast and the watcher's label updates. The view_edit layout must provide
 * edit_text and tv_word_count.
 */
package com.mirezo.library.widget

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.mirezo.library.R

/**
 * <pre>
 * @ClassName:           EditView
 * @Description:        带值长度限制和字数统计的Edit
 * </pre>
 */

class EditView(context: Context, attrs: AttributeSet?): LinearLayout(context, attrs){

    private var maxLength: Int = 0

    init{
        LayoutInflater.from(context).inflate(R.layout.view_edit, this)
        // Orientation and gravity are set after inflation and apply to the inflated children of
        // this LinearLayout.
        orientation = VERTICAL

        gravity = Gravity.CENTER_VERTICAL

        val edtText = findViewById<EditText>(R.id.edit_text)
        edtText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int) {
                //当前总长度已经大于最大长度，给出提示
                if ((s?.length ?: 0) - count + after >= maxLength && maxLength > 0){
                    val view = LayoutInflater.from(context).inflate(R.layout.toast_error, null)
                    val errorInfo = view.findViewById<TextView>(R.id.tv_toast_error)
                    errorInfo.text = "已到达输入上限"

                    // A custom toast layout is inflated each time the condition holds, so fast
                    // typing at the limit can show it repeatedly.
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(view)
                }
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int) {

            }


            //更新字数统计
            override fun afterTextChanged(s: Editable?) {
                // The label is only updated once a limit has been set through setMaxLength.
                if (maxLength > 0) {
                    findViewById<TextView>(R.id.tv_word_count).text =
                        StringBuilder()
                            .append(s?.length ?: 0)
                            .append(" / ")
                            .append(maxLength)
                            .toString()
                }
            }

        })
    }

    fun getMaxLength(): Int {
        return maxLength
    }

    fun setMaxLength(length: Int) {
        maxLength = length
        findViewById<TextView>(R.id.tv_word_count).text =
            StringBuilder()
                .append(findViewById<EditText>(R.id.edit_text).length())
                .append("/")
                .append(maxLength)
                .toString()
        // This replaces the whole filter array, so any filters set earlier on the EditText are
        // dropped.
        findViewById<EditText>(R.id.edit_text).filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }

    fun clearEditText(){
        findViewById<EditText>(R.id.edit_text).setText("")
    }

    fun getEditContent(): String{
        val edtText = findViewById<EditText>(R.id.edit_text)
        // This reads the current editable text. It returns an empty string after clearEditText.
        return edtText.editableText.toString()
    }

    fun setHint(hint: String) {
        findViewById<EditText>(R.id.edit_text).hint = hint
    }
}
