package com.obvelin.facesin.showcaseview;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Used to abstract out the rendering details of a showcase.
 */
interface ShowcaseDrawer {

    /**
     * Specify a colour for your showcase.
     * 
     * @param showcaseColour
     *            Color to make the showcase background
     */
    void setShowcaseColour(int showcaseColour);

    /**
     * Specify the background color of the showcase
     * 
     * @param backgroundColor
     *            color for the background
     */
    public void setBackgroundColour(int backgroundColor);

    /**
     * Draws the showcase onto the given bitmap. The x and y coordinates
     * represent the centre of the showcase
     * 
     * @param bitmapBuffer
     *            The bitmap to draw the showcase on
     * @param showcaseX
     *            The desired x position of the showcase
     * @param showcaseY
     *            The desired y position of the showcase
     * @param scaleMultiplier
     *            The desired scale of the showcase
     */
    void drawShowcase(Bitmap bitmapBuffer, float showcaseX, float showcaseY, float scaleMultiplier);

    /**
     * Renders the bitmap drawn in
     * {@link com.obvelin.facesin.showcaseview.ShowcaseDrawer#drawShowcase(android.graphics.Bitmap, float, float, float)}
     * to the canvas.
     * 
     * @param canvas
     *            The canvas to render to
     * @param bitmapBuffer
     *            The bitmap holding the showcase drawing
     */
    void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer);

    /**
     * Undo all your drawing on the bitmap.
     * 
     * @param bitmapBuffer
     *            The bitmap you added your drawings to
     */
    void erase(Bitmap bitmapBuffer);

    /**
     * Width and height of the showcase. The rect drawer returns twice its outer radius for both,
     * read with getDimension, so the value is in pixels.
     */
    int getShowcaseWidth();

    int getShowcaseHeight();

    /**
     * The rect drawer returns its inner radius here. Implementations should keep it consistent
     * with the size getters.
     */
    float getBlockedRadius();

}
