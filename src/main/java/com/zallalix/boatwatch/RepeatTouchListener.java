/*
 * Turns a press on a view into a delayed action. A down inside the view marks it pressed and swaps
 * in the pressed image, and a lift inside posts onRepeat 150 ms later. A cancel or a touch outside
 * the bounds releases it without onRepeat. An optional map marker has its info window shown again
 * on each press and release.
 */
package com.zallalix.boatwatch;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.Marker;

public abstract class RepeatTouchListener implements View.OnTouchListener{
    private final View view;

    private final int releaseImageRes;
    private final int pressImageRes;

    /**
     * Bound to the Looper of the thread that builds the listener, which therefore needs one, such
     * as the UI thread.
     */
    private final Handler handler = new Handler();

    public boolean pressed=false;

    /**
     * Acts only if still pressed, so a cancel or an outside touch in the 150 ms gap, which
     * releases the press, stops onRepeat.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (releaseIfPressed()) {
                onRepeat(view,marker);
            }
        }
    };

    private Marker marker;

    public RepeatTouchListener(View view, int releaseImageRes, int pressImageRes) {
        super();
        this.view = view;
        this.releaseImageRes = releaseImageRes;
        this.pressImageRes = pressImageRes;
    }

    private boolean releaseIfPressed() {
        if (pressed) {
            pressed = false;
            handler.removeCallbacks(repeatRunnable);
            // The image is swapped only when releaseImageRes is non-zero, and then the view must
            // be an ImageButton.
            if (releaseImageRes != 0) {
                ((ImageButton) view).setImageResource(releaseImageRes);
            }
            if (marker!=null) {
                marker.showInfoWindow();
            }
            return true;
        }
        return false;
    }

    private void press() {
        if (!pressed) {
            pressed = true;
            handler.removeCallbacks(repeatRunnable);
            if (releaseImageRes != 0) {
                ((ImageButton) view).setImageResource(pressImageRes);
            }
            if (marker!=null) {
                marker.showInfoWindow();
            }
        }
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Bounds are checked against the view this listener was created for
        if (0 <= motionEvent.getX() && motionEvent.getX() <= this.view.getWidth() && 0 <= motionEvent.getY() && motionEvent.getY() <= this.view.getHeight()) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    press();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_CANCEL:
                    releaseIfPressed();
                    break;
                case MotionEvent.ACTION_UP:
                    // Release is left to the runnable, so the pressed image stays for 150 ms
                    // before onRepeat.
                    handler.postDelayed(repeatRunnable, 150);
                    break;
            }
        } else {
            releaseIfPressed();
        }
        // Never consumes the event, so the view's own touch and click handling still runs.
        return false;
    }

    protected abstract void onRepeat(View v, Marker marker);
}
