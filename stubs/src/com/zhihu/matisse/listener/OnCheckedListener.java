// Stand-in for the Matisse media picker (com.zhihu.matisse): told when "original" is toggled.
package com.zhihu.matisse.listener;

public interface OnCheckedListener {
    void onCheck(boolean isChecked);
}
