// Stand-in for the Matisse media picker (com.zhihu.matisse): a rule that may refuse an item.
package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

public abstract class Filter {
    /** Returns why [item] can't be picked, or null when it can. */
    public abstract IncapableCause filter(Context context, Item item);
}
