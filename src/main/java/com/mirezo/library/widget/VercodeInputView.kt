/*
 * Six-slot verification code input. Each character typed into the EditText is moved into
 * vercodeList, up to six, and the EditText is then cleared. The six slot views show the list in
 * order. A delete key press removes the last character. Every refresh notifies the complete
 * listener while the list holds six characters.
 */
package com.mirezo.library.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.mirezo.library.R

/**
 * Description : 验证码输入控件
 */
class VercodeInputView constructor(context: Context, attr: AttributeSet?) : ConstraintLayout(context, attr) {

    interface OnVercodeInputCompleteListener {
        /**
         * Receives the view's own list, so changes made by the listener alter what is shown and
         * what getVercode returns.
         */
        fun onComplete(vercode: MutableList<Char>)
    }

    private var completeListener: OnVercodeInputCompleteListener? = null

    /**
     * Holds at most six characters and decides what each slot shows.
     */
    private val vercodeList = mutableListOf<Char>()

    /**
     * Initializers run in order, so the layout is inflated before the lookups in the next init
     * block.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.vercode_input_view, this)
    }

    private val arrayTexts: Array<VercodeTextView>

    init {
        val v1 = findViewById<VercodeTextView>(R.id.tv_show_1)
        val v2 = findViewById<VercodeTextView>(R.id.tv_show_2)
        val v3 = findViewById<VercodeTextView>(R.id.tv_show_3)
        val v4 = findViewById<VercodeTextView>(R.id.tv_show_4)
        val v5 = findViewById<VercodeTextView>(R.id.tv_show_5)
        val v6 = findViewById<VercodeTextView>(R.id.tv_show_6)
        // A slot's position in this array matches its character's index in vercodeList.
        arrayTexts = arrayOf(v1, v2, v3, v4, v5, v6)
        findViewById<EditText>(R.id.et_vercode_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // setText("") below triggers this callback again with empty text, and this check
                // makes that call do nothing.
                if (s.toString() != "") {
                    // Example: the list holds "12" and "34567" is pasted. 3, 4, 5 and 6 are added,
                    // then the loop stops at six and the 7 is dropped.
                    for (c in s.toString().toCharArray()) {
                        if (vercodeList.size < 6)
                            vercodeList.add(c)
                        else
                            break
                    }
                    updateViews()
                    findViewById<EditText>(R.id.et_vercode_input).setText("")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}


        })
        findViewById<EditText>(R.id.et_vercode_input).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL
                    && event?.action == KeyEvent.ACTION_DOWN
            ) {
                if (vercodeList.size >= 0) {
                    // On an empty list nothing is removed, but the key event is still consumed.
                    if (vercodeList.lastIndex > -1) {
                        vercodeList.removeAt(vercodeList.lastIndex)
                        updateViews()
                    }
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            } else {
                return@setOnKeyListener false
            }
        }
    }


    fun updateViews() {
        var i = 0
        arrayTexts.forEach {
            // getOrNull gives null past the list's end, so those slots are blanked. A list of two
            // blanks slots three to six.
            val char = vercodeList.getOrNull(i++)
            if (char != null) {
                it.text = char.toString()
            } else {
                it.text = ""
            }
        }
        // Deleting never reaches six, but typing while the list is already full still calls this
        // method, so onComplete fires again.
        if (vercodeList.size >= 6) {
            completeListener?.onComplete(vercodeList)
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getVercode() = vercodeList

    fun setOnVercodeInputCompleteListener(listener: OnVercodeInputCompleteListener) {
        completeListener = listener
    }


}
