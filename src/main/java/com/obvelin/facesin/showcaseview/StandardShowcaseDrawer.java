/*
 * ShowcaseView calls erase, drawShowcase and drawToCanvas in that order on one bitmap each frame.
 * The eraser paint uses PorterDuff CLEAR, so the circle it draws sets those pixels fully
 * transparent and the activity below shows through when the bitmap is drawn. The circle's radius
 * comes from the showcase_radius_inner dimension.
 */
package com.obvelin.facesin.showcaseview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.obvelin.facesin.R;

/**
 * Fills the buffer with the background colour and clears a circle around the showcase point.
 */
class StandardShowcaseDrawer implements ShowcaseDrawer {

    protected final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int backgroundColour;
    private final float radius;

    public StandardShowcaseDrawer(Resources resources) {
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        radius = resources.getDimension(R.dimen.showcase_radius_inner);
    }

    @Override
    public void setShowcaseColour(int showcaseColour) {
        eraserPaint.setColor(showcaseColour);
    }

    @Override
    public void setBackgroundColour(int backgroundColor) {
        backgroundColour = backgroundColor;
    }

    @Override
    public void drawShowcase(Bitmap bitmapBuffer, float showcaseX, float showcaseY, float scaleMultiplier) {
        // The radius is multiplied by scaleMultiplier: with a 48 px radius and the scale of 1 that
        // ShowcaseView passes, a 96 px wide circle around the point is cleared.
        new Canvas(bitmapBuffer).drawCircle(showcaseX, showcaseY, radius * scaleMultiplier, eraserPaint);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, null);
    }

    @Override
    public void erase(Bitmap bitmapBuffer) {
        bitmapBuffer.eraseColor(backgroundColour);
    }

    @Override
    public int getShowcaseWidth() {
        // The diameter is cast to int, which truncates: a radius of 47.5 px gives 95.
        return (int) (radius * 2);
    }

    @Override
    public int getShowcaseHeight() {
        return (int) (radius * 2);
    }

    @Override
    public float getBlockedRadius() {
        return radius;
    }
}
