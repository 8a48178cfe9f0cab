/*
 * Turns one-finger drags over this frame into calls on a FingerTraceListener. While enabled, it
 * intercepts every touch, so children receive none. It records the start point on ACTION_DOWN and
 * reports moves and the end with offsets from that start. Only the pointer that went down first is
 * traced. Lifting it while other fingers stay down ends the trace, and the rest of that gesture is
 * ignored until the next ACTION_DOWN.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FingerTraceFrameLayout extends FrameLayout {
    /**
     * Holds -1 when no trace is running, and isTracing reads it.
     */
    private int activePointerId = -1;
    public FingerTraceListener tracer;
    private float startX = 0;
    private float startY = 0;
    private float lastX = 0;
    private float lastY = 0;
    /**
     * Set when the traced finger lifts before the gesture ends, or when the view is disabled
     * mid-trace. Events other than DOWN then return false.
     */
    private boolean traceFinished = false;

    public FingerTraceFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

    }

    public boolean isTracing() {
        return activePointerId >= 0;
    }

    public FingerTraceListener getFingerTracer() {
        return tracer;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isEnabled()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }

        final int action = event.getActionMasked();
        int pointerId = event.getPointerId(event.getActionIndex());
        // Coordinates come from pointer index 0. Offsets are measured from the start, so start
        // (10, 20) and now (40, 25) give dx 30 and dy 5.
        float x = event.getX();
        float y = event.getY();

        if (action != MotionEvent.ACTION_DOWN && traceFinished) {
            return false;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            traceFinished = false;
            activePointerId = pointerId;
            startX = x;
            startY = y;
            lastX = x;
            lastY = y;

            if (tracer != null) {
                tracer.onTraceStart(x, y);
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // stay tracing first finger pointer
            if (activePointerId < 0) {
                // ignore weird cases
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // trace only first finger pointer
            if (pointerId == activePointerId) {
                lastX = x;
                lastY = y;
                if (tracer != null) {
                    tracer.onTraceMove(x, y, x - startX, y - startY);
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            if (pointerId == activePointerId) {
                lastX = x;
                lastY = y;
                if (tracer != null) {
                    tracer.onTraceEnd(x, y, x - startX, y - startY);
                }
                activePointerId = -1;
                traceFinished = true;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            traceFinished = false;

            if (pointerId == activePointerId) {
                lastX = x;
                lastY = y;
                if (tracer != null) {
                    tracer.onTraceEnd(x, y, x - startX, y - startY);
                }
            }
            activePointerId = -1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            traceFinished = false;
            // A cancel ends the trace at the last reported position.
            if (isTracing() && tracer != null) {
                tracer.onTraceEnd(lastX, lastY, lastX - startX, lastY - startY);
            }
            activePointerId = -1;
        }

        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling the view mid-trace closes the trace at the last position, so the listener
        // still receives an end.
        if (!enabled && isTracing()) {
            traceFinished = true;
            activePointerId = -1;
            if (tracer != null) {
                tracer.onTraceEnd(lastX, lastY, lastX - startX, lastY - startY);
            }
        }
    }

    public void setFingerTracer(FingerTraceListener tracer) {
        this.tracer = tracer;
    }

    public interface FingerTraceListener {
        void onTraceStart(float x, float y);
        void onTraceMove(float x, float y, float dx, float dy);
        void onTraceEnd(float x, float y, float dx, float dy);
    }
}
