// Stand-in for the Matisse media picker (com.zhihu.matisse): the key of the picked items in a
// restore bundle.
package com.zhihu.matisse.internal.model;

public class SelectedItemCollection {
    public static final String STATE_SELECTION = "state_selection";
}
