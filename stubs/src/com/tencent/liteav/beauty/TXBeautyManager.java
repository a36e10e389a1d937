package com.tencent.liteav.beauty;

import android.graphics.Bitmap;

/** Stand-in for Tencent LiteAV's beauty filter: keeps the levels set (no image processing on the JVM). */
public class TXBeautyManager {
    public int beautyStyle;
    public float beautyLevel, whitenessLevel, ruddyLevel, filterStrength;
    public Bitmap filter;

    public void setBeautyStyle(int style) { beautyStyle = style; }
    public void setBeautyLevel(float level) { beautyLevel = level; }
    public void setWhitenessLevel(float level) { whitenessLevel = level; }
    public void setRuddyLevel(float level) { ruddyLevel = level; }
    public void setFilter(Bitmap image) { filter = image; }
    public void setFilterStrength(float strength) { filterStrength = strength; }
}
