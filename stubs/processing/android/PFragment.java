/*
 * A plain stand-in for Processing for Android: puts a sketch on an activity's screen, calls its
 * setup() once, then its draw() about 60 times a second on the main looper, and hands it the
 * touches of its view.
 */
package processing.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import processing.core.PApplet;

public class PFragment {

    private static final long FRAME_MILLIS = 16;

    private final PApplet sketch;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PFragment(PApplet sketch) {
        this.sketch = sketch;
    }

    /** Fills the container with the sketch's view and starts the sketch. */
    public void setView(View container, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        sketch.activity = activity;
        sketch.displayWidth = metrics.widthPixels;
        sketch.displayHeight = metrics.heightPixels;

        Bitmap frame = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        sketch.g = new Canvas(frame);
        SketchView view = new SketchView(activity, frame);
        ((ViewGroup) container).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        sketch.setup();
        // Frames here are posted on the main looper every 16 ms into one shared bitmap; Processing
        // for Android runs its draw loop on its own animation thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sketch.finished) {
                    return;
                }
                sketch.draw();
                view.invalidate();
                handler.postDelayed(this, FRAME_MILLIS);
            }
        });
    }

    private class SketchView extends View {

        private final Bitmap frame;

        SketchView(Context context, Bitmap frame) {
            super(context);
            this.frame = frame;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(frame, 0, 0, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            sketch.mouseX = (int) event.getX();
            sketch.mouseY = (int) event.getY();
            // Only the fields change on down and move here; Processing also calls the sketch's
            // mousePressed() and mouseDragged().
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    sketch.mousePressed = true;
                    break;
                case MotionEvent.ACTION_UP:
                    sketch.mousePressed = false;
                    sketch.mouseReleased();
                    break;
            }
            return true;
        }
    }
}
