// Stand-in for the AVLoadingIndicatorView library's Indicator (com.wang.avi), which no registry
// serves: a drawable that paints one frame of a looping animation for a given time.
package com.wang.avi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public abstract class Indicator extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long start = SystemClock.uptimeMillis();

    public Indicator() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /** Draws the frame at [fraction] (0..1) of one animation cycle. */
    protected abstract void draw(Canvas canvas, Paint paint, float fraction);

    protected long getCycleMillis() {
        return 1000;
    }

    @Override
    public void draw(Canvas canvas) {
        long cycle = getCycleMillis();
        // Frames come from elapsed time modulo the cycle (2500 ms after creation in a 1000 ms
        // cycle gives 0.5), whereas the library drives frames with value animators that start and
        // stop.
        draw(canvas, paint, ((SystemClock.uptimeMillis() - start) % cycle) / (float) cycle);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
