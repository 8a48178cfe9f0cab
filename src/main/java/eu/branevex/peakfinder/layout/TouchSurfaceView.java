/*
 * Provides a translucent SurfaceView that turns a single-touch drag into offsets measured from the
 * touch-down point and passes them to a listener. It also tracks whether its surface currently
 * exists, through the surfaceReady flag.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TouchSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public SurfaceHolder holder;
    /**
     * True only between surfaceCreated and surfaceDestroyed.
     */
    public boolean surfaceReady = false;
    public OnTouchMoveDifferenceListener touchListener;
    private int lastX = 0;
    private int lastY = 0;

    public TouchSurfaceView(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        // A translucent format lets content behind the surface show through pixels that are not
        // drawn.
        holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    public OnTouchMoveDifferenceListener getOnTouchMoveDifferenceListener() {
        return touchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Offsets are measured from the last ACTION_DOWN point, because lastX and lastY change
        // only there, so they add up over a drag; down at (100,200) and a move to (130,180) gives
        // onDragMove(30,-20).
        int difX = x - lastX;
        int difY = y - lastY;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
            // A click is reported on touch-down, which keeps click and accessibility handling
            // working for this custom touch logic.
            performClick();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchListener != null)
                touchListener.onDragMove(difX, difY);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (touchListener != null)
                touchListener.onDragEnd(difX, difY);
        }
        // Every event is consumed, so the view keeps receiving the whole gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnTouchMoveDifferenceListener(OnTouchMoveDifferenceListener listener) {
        this.touchListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
    }

    public interface OnTouchMoveDifferenceListener {
        /**
         * Integer pixel offsets are widened to double when passed.
         */
        void onDragEnd(double difX, double difY);

        void onDragMove(double difX, double difY);
    }
}
