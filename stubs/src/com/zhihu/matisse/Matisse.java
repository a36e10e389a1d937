// Stand-in for the Matisse media picker (com.zhihu.matisse), whose fork the code calls is served by
// no registry: starts a pick and reads its result.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    /**
     * Held directly, where Matisse keeps the activity (and a fragment) in WeakReferences.
     */
    final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return choose(mimeTypes, true);
    }

    /** [mediaTypeExclusive]: images and videos may not be picked together. */
    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes, mediaTypeExclusive);
    }

    public static List<Uri> obtainResult(Intent data) {
        return data.getParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION);
    }

    public static Bundle obtainRestoreBundle(Intent data) {
        return data.getBundleExtra(MatisseActivity.EXTRA_RESULT_RESTORE_THING);
    }

    /** Drops [uri] from the items picked in a restore bundle. */
    public static void b(Uri uri, Bundle restoreBundle) {
        if (restoreBundle == null) return;
        ArrayList<Item> items = restoreBundle.getParcelableArrayList(SelectedItemCollection.STATE_SELECTION);
        if (items == null) return;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).uri.equals(uri)) items.remove(i);
        }
        restoreBundle.putParcelableArrayList(SelectedItemCollection.STATE_SELECTION, items);
    }
}
