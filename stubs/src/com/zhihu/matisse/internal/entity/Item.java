// Stand-in for the Matisse media picker (com.zhihu.matisse): one media store entry.
package com.zhihu.matisse.internal.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * No equals here, so Items compare by identity; Matisse's Item compares id, mimeType, uri, size
 * and duration.
 */
public class Item implements Parcelable {
    public final String mimeType;
    public final Uri uri;
    public final long size;
    public final String path;

    public Item(String mimeType, Uri uri, long size, String path) {
        this.mimeType = mimeType;
        this.uri = uri;
        this.size = size;
        this.path = path;
    }

    public boolean isImage() {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mimeType);
        dest.writeParcelable(uri, flags);
        dest.writeLong(size);
        dest.writeString(path);
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in.readString(), in.readParcelable(Uri.class.getClassLoader()),
                    in.readLong(), in.readString());
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
