/*
 * A plain stand-in for Processing for Android: an image decoded by PApplet.loadImage.
 */
package processing.core;

import android.graphics.Bitmap;

public class PImage {

    public int width;
    public int height;
    public Bitmap bitmap;

    public PImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }
}
