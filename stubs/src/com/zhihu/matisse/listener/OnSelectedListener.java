// Stand-in for the Matisse media picker (com.zhihu.matisse): told of the selection on each change.
package com.zhihu.matisse.listener;

import android.net.Uri;

import java.util.List;

public interface OnSelectedListener {
    void onSelected(List<Uri> uriList, List<String> pathList);
}
