/*
 * A plain stand-in for Processing for Android, which no registry here serves: only the members
 * that the Incubator sketch calls, drawing on an android Canvas. PFragment starts it.
 */
package processing.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class PApplet {

    public static final int LANDSCAPE = 2;

    public int displayWidth;
    public int displayHeight;
    public int mouseX;
    public int mouseY;
    public boolean mousePressed;

    /** Set by PFragment: the activity that hosts the sketch, and the canvas of the current frame. */
    public Activity activity;
    public Canvas g;
    /** Set by exit(): no more frames are drawn. */
    public boolean finished;

    private final long start = SystemClock.uptimeMillis();
    private final Random randomNumbers = new Random();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public void setup() {
    }

    public void draw() {
    }

    public void mouseReleased() {
    }

    public void orientation(int which) {
        activity.setRequestedOrientation(which == LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Decodes the named file from the app's assets. */
    public PImage loadImage(String filename) {
        // A missing file throws here, unlike Processing, whose loadImage returns null.
        try (InputStream in = activity.getAssets().open(filename)) {
            return new PImage(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            throw new IllegalArgumentException("The image " + filename + " is missing", e);
        }
    }

    public void image(PImage img, float x, float y, float w, float h) {
        g.drawBitmap(img.bitmap, null, new RectF(x, y, x + w, y + h), paint);
    }

    public void background(int grey) {
        g.drawColor(Color.rgb(grey, grey, grey));
    }

    /** Milliseconds since the sketch started. */
    public int millis() {
        return (int) (SystemClock.uptimeMillis() - start);
    }

    /** A number from 0 up to, but not including, high. */
    public float random(float high) {
        return randomNumbers.nextFloat() * high;
    }

    public static int parseInt(float what) {
        return (int) what;
    }

    public void exit() {
        finished = true;
        activity.finish();
    }

    public static String[] concat(String[] a, String[] b) {
        String[] c = new String[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * What Processing's desktop export calls. An Android app starts from its launcher activity,
     * which hosts the sketch through PFragment, so this starts nothing.
     */
    public static void main(String[] args) {
    }
}
