// Stand-in for the Matisse media picker (com.zhihu.matisse), whose fork the code calls is served by
// no registry: a grid of the device's images and videos of the chosen types; tapping one picks or
// drops it within the limits and filters of the SelectionSpec, and "确定" returns the picked uris.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.SelectedItemCollection;

import java.util.ArrayList;

public class MatisseActivity extends Activity {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    public static final String EXTRA_RESULT_ORIGINAL_ENABLE = "extra_result_original_enable";
    public static final String EXTRA_RESULT_RESTORE_THING = "extra_result_restore_thing";

    private final SelectionSpec spec = SelectionSpec.getInstance();
    private final ArrayList<Item> items = new ArrayList<>();
    /**
     * Not saved across recreation: a recreated activity starts again from the restore bundle's
     * items, while Matisse saves its selection in onSaveInstanceState.
     */
    private final ArrayList<Item> selected = new ArrayList<>();
    private boolean original;
    private Button apply;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (spec.themeId != 0) setTheme(spec.themeId);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(spec.orientation);
        if (spec.restoreBundle != null) {
            ArrayList<Item> restored =
                    spec.restoreBundle.getParcelableArrayList(SelectedItemCollection.STATE_SELECTION);
            if (restored != null) selected.addAll(restored);
        }
        // Queries synchronously inside onCreate and shows one flat grid, where Matisse loads
        // albums and media through background loaders and offers an album list.
        loadItems();

        final int cell = getResources().getDisplayMetrics().widthPixels / spec.spanCount;
        // No capture cell is added even when spec.capture is true, unlike Matisse's grid.
        GridView grid = new GridView(this);
        grid.setNumColumns(spec.spanCount);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout frame = (FrameLayout) convertView;
                if (frame == null) {
                    frame = new FrameLayout(MatisseActivity.this);
                    frame.setLayoutParams(new AbsListView.LayoutParams(cell, cell));
                    ImageView image = new ImageView(MatisseActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    frame.addView(image, new FrameLayout.LayoutParams(cell, cell));
                    TextView mark = new TextView(MatisseActivity.this);
                    mark.setGravity(Gravity.CENTER);
                    mark.setTextColor(Color.WHITE);
                    frame.addView(mark, new FrameLayout.LayoutParams(cell / 4, cell / 4, Gravity.END));
                }
                Item item = items.get(position);
                spec.imageEngine.loadThumbnail(MatisseActivity.this, (int) (cell * spec.thumbnailScale),
                        (ImageView) frame.getChildAt(0), item.uri);
                int at = indexOf(item);
                TextView mark = (TextView) frame.getChildAt(1);
                mark.setText(at < 0 ? "" : spec.countable ? String.valueOf(at + 1) : "\u2713");
                mark.setBackgroundColor(at < 0 ? 0x66000000 : 0xFF1F6FE5);
                return frame;
            }
        };
        grid.setAdapter(adapter);
        // A tap always toggles the item; there is no preview screen, so showPreview and
        // autoHideToobar do nothing here.
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(items.get(position)));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        // Turning this on never checks originalMaxSize, unlike Matisse.
        if (spec.originalable) {
            CheckBox box = new CheckBox(this);
            box.setText("原图");
            box.setOnCheckedChangeListener((button, checked) -> {
                original = checked;
                if (spec.onCheckedListener != null) spec.onCheckedListener.onCheck(checked);
            });
            bar.addView(box);
        }
        apply = new Button(this);
        apply.setOnClickListener(v -> finishWithSelection());
        bar.addView(apply);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
        updateApply();
    }

    private void loadItems() {
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                projection, null, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String mime = cursor.getString(1);
                if (!accepts(mime)) continue;
                Uri base = mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                items.add(new Item(mime, ContentUris.withAppendedId(base, cursor.getLong(0)),
                        cursor.getLong(2), cursor.getString(3)));
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法读取相册", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean accepts(String mime) {
        if (mime == null) return false;
        for (MimeType type : spec.mimeTypeSet) {
            if (type.mimeTypeName.equals(mime)) return true;
        }
        return false;
    }

    private int indexOf(Item item) {
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).uri.equals(item.uri)) return i;
        }
        return -1;
    }

    private void toggle(Item item) {
        int at = indexOf(item);
        if (at >= 0) {
            selected.remove(at);
        } else {
            String refusal = refusal(item);
            if (refusal != null) {
                Toast.makeText(this, refusal, Toast.LENGTH_SHORT).show();
                return;
            }
            // Every filter sees every item here, where Matisse applies a filter only when its
            // constraintTypes include the item's type.
            for (Filter filter : spec.filters) {
                IncapableCause cause = filter.filter(this, item);
                if (cause == null) continue;
                if (cause.form == IncapableCause.DIALOG) {
                    new AlertDialog.Builder(this).setTitle(cause.title).setMessage(cause.message)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    Toast.makeText(this, cause.message, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            selected.add(item);
        }
        adapter.notifyDataSetChanged();
        updateApply();
        if (spec.onSelectedListener != null) spec.onSelectedListener.onSelected(uris(), paths());
    }

    /** Why [item] would break the limits of the pick, or null when it keeps them. */
    private String refusal(Item item) {
        if (spec.mediaTypeExclusive && !selected.isEmpty() && selected.get(0).isImage() != item.isImage()) {
            return "图片和视频不能同时选择";
        }
        if (spec.maxImageSelectable > 0 || spec.maxVideoSelectable > 0) {
            int max = item.isImage() ? spec.maxImageSelectable : spec.maxVideoSelectable;
            int count = 0;
            for (Item it : selected) if (it.isImage() == item.isImage()) count++;
            if (count >= max) return "最多只能选择" + max + (item.isImage() ? "张图片" : "个视频");
        } else if (selected.size() >= spec.maxSelectable) {
            return "最多只能选择" + spec.maxSelectable + "个文件";
        }
        return null;
    }

    private void updateApply() {
        apply.setText("确定(" + selected.size() + "/" + spec.maxSelectable + ")");
        apply.setEnabled(!selected.isEmpty());
    }

    private ArrayList<Uri> uris() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Item item : selected) uris.add(item.uri);
        return uris;
    }

    private ArrayList<String> paths() {
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : selected) paths.add(item.path == null ? "" : item.path);
        return paths;
    }

    private void finishWithSelection() {
        Bundle restore = new Bundle();
        restore.putParcelableArrayList(SelectedItemCollection.STATE_SELECTION, new ArrayList<>(selected));
        Intent result = new Intent();
        result.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, uris());
        result.putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, paths());
        result.putExtra(EXTRA_RESULT_ORIGINAL_ENABLE, original);
        result.putExtra(EXTRA_RESULT_RESTORE_THING, restore);
        setResult(RESULT_OK, result);
        finish();
    }
}
