// Stand-in for the Matisse media picker (com.zhihu.matisse): the settings of the current pick.
package com.zhihu.matisse.internal.entity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class SelectionSpec {
    private static SelectionSpec instance = new SelectionSpec();

    public Set<MimeType> mimeTypeSet;
    public boolean mediaTypeExclusive = true;
    public boolean showSingleMediaType;
    /**
     * Defaults to 0, which MatisseActivity skips, while Matisse defaults to its Zhihu theme.
     */
    public int themeId;
    public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public boolean countable;
    public int maxSelectable = 1;
    public int maxImageSelectable;
    public int maxVideoSelectable;
    public List<Filter> filters = new ArrayList<>();
    public boolean capture;
    public int spanCount = 3;
    public float thumbnailScale = 0.5f;
    public ImageEngine imageEngine = new GlideEngine();
    public OnSelectedListener onSelectedListener;
    public boolean originalable;
    public int originalMaxSize = Integer.MAX_VALUE;
    public OnCheckedListener onCheckedListener;
    public boolean autoHideToobar;
    public boolean showPreview = true;
    /** Items picked before, to show as picked when the picker opens. */
    public Bundle restoreBundle;

    public static SelectionSpec getInstance() {
        return instance;
    }

    public static SelectionSpec getCleanInstance() {
        // Replaces the instance, while Matisse resets the same one, so a MatisseActivity already
        // holding the old spec keeps it.
        instance = new SelectionSpec();
        return instance;
    }
}
