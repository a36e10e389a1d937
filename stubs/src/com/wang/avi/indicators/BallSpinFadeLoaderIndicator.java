// Stand-in for the AVLoadingIndicatorView library's BallSpinFadeLoaderIndicator (com.wang.avi):
// eight dots on a circle, each growing and fading in turn.
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.wang.avi.Indicator;

public class BallSpinFadeLoaderIndicator extends Indicator {
    private static final int COUNT = 8;

    @Override
    protected void draw(Canvas canvas, Paint paint, float fraction) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        float dot = size / 10f;
        float ring = size / 2f - dot;
        int alpha = paint.getAlpha();
        for (int i = 0; i < COUNT; i++) {
            double angle = 2 * Math.PI * i / COUNT;
            // The dot at the current phase is full size and opaque; those behind it fade.
            float age = (fraction * COUNT - i + COUNT) % COUNT / COUNT;
            float scale = 1f - 0.6f * age;
            paint.setAlpha((int) (alpha * (1f - 0.7f * age)));
            canvas.drawCircle(b.exactCenterX() + ring * (float) Math.cos(angle),
                    b.exactCenterY() + ring * (float) Math.sin(angle), dot * scale, paint);
        }
        paint.setAlpha(alpha);
    }
}
