// Stand-in for the Matisse media picker (com.zhihu.matisse): why an item can't be picked.
package com.zhihu.matisse.internal.entity;

public class IncapableCause {
    public static final int TOAST = 0;
    public static final int DIALOG = 1;

    public final int form;
    public final String title;
    public final String message;

    public IncapableCause(int form, String title, String message) {
        this.form = form;
        this.title = title;
        this.message = message;
    }
}
