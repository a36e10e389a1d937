/*
 * Makes radio buttons that sit inside nested layouts act as one exclusive group. Each time a view
 * is added, addView gives every RadioButton in it, at any depth, a checked-change listener. When a
 * button turns checked, that listener walks the whole tree from the group root, unchecks every
 * other RadioButton, and notifies the listener stored by setOnCheckedChangeListener. clearCheck
 * uses the same kind of recursive walk to uncheck everything.
 */
package com.mirezo.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

/**
 * Name: MultiLineRadioGroup
 * Description: 适用于多行的RadioGroup,继承自RadioGroup
 *
 */
class MultiLineRadioGroup constructor(context: Context, attr: AttributeSet?) :
    RadioGroup(context, attr) {

    /**
     * 外部设置的选中状态变化监听
     */
    private var checkedChangeListener: OnCheckedChangeListener? = null



    /**
     * 遍历RadioGroup中所有控件,包括孙子节点
     * @param group 承载控件且ViewGroup接受参数
     * */
    private fun setRadioButtonCheckListener(group: ViewGroup) {
        // Recursive walk: RadioButtons get a listener, other ViewGroups are descended into, and
        // any other view is skipped.
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is RadioButton) {
                // This replaces any checked-change listener the button already had. Only a change
                // to checked does anything, so the unchecks made by uncheckOthers arrive with
                // isChecked false and do not start another walk.
                child.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        val btn = buttonView as RadioButton
                        // Inside this lambda, this is the MultiLineRadioGroup, so the walk starts
                        // at the root and reaches buttons in sibling rows. For example, if A is in
                        // row 1 and B is in row 2, checking B unchecks A.
                        uncheckOthers(btn, this)
                        // Records the nested button's id as the group's checked id.
                        check(btn.id)
                        checkedChangeListener?.onCheckedChanged(this, btn.id)
                    }
                }
            } else if (child is ViewGroup) {
                setRadioButtonCheckListener(child)
            }
        }
    }

    /**
     * 解选所有RadioButton，其它控件类型不管
     * @param group 容器类型
     * */
    private fun uncheckAll(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is RadioButton) {
                child.isChecked = false
            }else if(child is ViewGroup){
                uncheckAll(child)
            }
        }
    }

    /**
     * Layout inflation adds each direct child through this method, so listeners are attached as
     * children arrive. A direct RadioButton gets a listener that, unlike the nested case, does not
     * call check.
     */
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        if (child is ViewGroup) {
            setRadioButtonCheckListener(child)
        }else if (child is RadioButton){
            child.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    val btn = buttonView as RadioButton
                    uncheckOthers(btn, this)
                    checkedChangeListener?.onCheckedChanged(this, btn.id)
                }
            }
        }
    }

    /**
     * The != test compares against the button that has just been checked, so only that button
     * keeps its checked state. Every other RadioButton at any depth is cleared.
     */
    private fun uncheckOthers(target: RadioButton, viewGroup: ViewGroup){
        for (i in 0 until viewGroup.childCount){
            val child = viewGroup.getChildAt(i)
            if (child is RadioButton && child != target){
                child.isChecked = false
            }else if (child is ViewGroup){
                uncheckOthers(target,child)
            }
        }
    }

    /**
     * Unchecking first fires each listener with false, which is ignored. check(-1) then resets the
     * checked id.
     */
    override fun clearCheck() {
       uncheckAll(this)
        check(-1)
    }


    /**
     * The listener is stored rather than passed to super, so only the listeners attached in
     * addView call it.
     */
    override fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        checkedChangeListener = listener
    }


}
