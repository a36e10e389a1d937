// Stand-in for the Matisse media picker (com.zhihu.matisse): builds the settings of a pick.
package com.zhihu.matisse;

import android.content.Intent;
import android.os.Bundle;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.Set;

public final class SelectionCreator {
    private final Matisse matisse;
    private final SelectionSpec spec;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        this.matisse = matisse;
        spec = SelectionSpec.getCleanInstance();
        spec.mimeTypeSet = mimeTypes;
        spec.mediaTypeExclusive = mediaTypeExclusive;
    }

    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        spec.showSingleMediaType = showSingleMediaType;
        return this;
    }

    public SelectionCreator theme(int themeId) {
        spec.themeId = themeId;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        spec.countable = countable;
        return this;
    }

    /**
     * Accepts values below one, which Matisse rejects with IllegalArgumentException.
     */
    public SelectionCreator maxSelectable(int maxSelectable) {
        spec.maxSelectable = maxSelectable;
        spec.maxImageSelectable = 0;
        spec.maxVideoSelectable = 0;
        return this;
    }

    /**
     * Accepts limits below one, which Matisse rejects with IllegalArgumentException.
     */
    public SelectionCreator maxSelectablePerMediaType(int maxImageSelectable, int maxVideoSelectable) {
        spec.maxImageSelectable = maxImageSelectable;
        spec.maxVideoSelectable = maxVideoSelectable;
        spec.maxSelectable = maxImageSelectable + maxVideoSelectable;
        return this;
    }

    public SelectionCreator addFilter(Filter filter) {
        spec.filters.add(filter);
        return this;
    }

    /**
     * Only stored: this stub's MatisseActivity adds no camera entry to its grid, unlike Matisse.
     */
    public SelectionCreator capture(boolean enable) {
        spec.capture = enable;
        return this;
    }

    public SelectionCreator originalEnable(boolean enable) {
        spec.originalable = enable;
        return this;
    }

    /** Largest size in MB that "original" may send. */
    public SelectionCreator maxOriginalSize(int size) {
        // Never checked here, while Matisse refuses to turn original on when a picked item is
        // larger than this.
        spec.originalMaxSize = size;
        return this;
    }

    public SelectionCreator originalListener(OnCheckedListener listener) {
        spec.onCheckedListener = listener;
        return this;
    }

    public SelectionCreator autoHideToolbarOnSingleTap(boolean enable) {
        // Only stored, like showPreview: this stub's MatisseActivity has no preview screen or
        // toolbar.
        spec.autoHideToobar = enable;
        return this;
    }

    public SelectionCreator showPreview(boolean showPreview) {
        spec.showPreview = showPreview;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        spec.orientation = orientation;
        return this;
    }

    public SelectionCreator spanCount(int spanCount) {
        spec.spanCount = spanCount;
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        // Matisse throws for a scale outside (0, 1], but any value passes here.
        spec.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        spec.imageEngine = imageEngine;
        return this;
    }

    public SelectionCreator setOnSelectedListener(OnSelectedListener listener) {
        spec.onSelectedListener = listener;
        return this;
    }

    /** Opens with the items of an earlier result's restore bundle picked. */
    public SelectionCreator saveInstanceState(Bundle restoreBundle) {
        spec.restoreBundle = restoreBundle;
        return this;
    }

    public SelectionCreator restoreSelectedItem(boolean restore) {
        if (!restore) spec.restoreBundle = null;
        return this;
    }

    public SelectionCreator restoreSelectedThing(Bundle restoreBundle) {
        return saveInstanceState(restoreBundle);
    }

    public void forResult(int requestCode) {
        matisse.activity.startActivityForResult(
                new Intent(matisse.activity, MatisseActivity.class), requestCode);
    }
}
