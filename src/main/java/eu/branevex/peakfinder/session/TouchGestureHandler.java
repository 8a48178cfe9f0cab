/*
 * Turns raw MotionEvents into one- and two-finger gestures and reports them to a GestureListener.
 * onTouchEvent tracks at most two Finger objects, each holding its start point and current point.
 * Movement, scale and rotation are measured from those start points, not from the previous event.
 * When a finger is added or lifted, the remaining finger's start is reset, so the reported values
 * restart from zero instead of jumping. A sequence the handler cannot follow sets ignoreGesture,
 * and every event then returns false until the next ACTION_DOWN.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;

public class TouchGestureHandler {

    private Finger firstFinger = null;
    private Finger secondFinger = null;
    private boolean ignoreGesture = false;
    private ContextWrapper contextWrapper;

    private GestureListener listener;

    public TouchGestureHandler(Context context) {
        contextWrapper = new ContextWrapper(context);
    }

    public void reset() {
        firstFinger = null;
        secondFinger = null;
    }

    /**
     * With two fingers this is the shift of their midpoint, with one it is that finger's offset
     * from its start, and with none it stays {0, 0}. The values are totals since the last start
     * reset, not per-event deltas.
     */
    public float[] getMovement() {
        float[] m = {0, 0};

        if(firstFinger != null && secondFinger != null) {
            m = Finger.getMidpointShift(firstFinger, secondFinger);
        }
        else if(firstFinger != null || secondFinger != null) {
            Finger finger = firstFinger != null ? firstFinger : secondFinger;
            m = finger.getMovement();
        }

        return m;
    }

    public Finger getFirstFinger() {
        return firstFinger;
    }

    public Finger getSecondFinger() {
        return secondFinger;
    }

    /**
     * Returns 0 when either finger is missing, and getScale likewise returns 1, because the Finger
     * helpers check for null first.
     */
    public double getRotationAngle() {
        return Finger.getAngleDelta(firstFinger, secondFinger);
    }

    public double getScale() {
        return Finger.getScaleFactor(firstFinger, secondFinger);
    }

    public boolean onTouchEvent(MotionEvent event) {

        // pointerId is consulted only in the ACTION_POINTER_UP case, where it tells which tracked
        // finger was lifted.
        int pointerId = event.getPointerId(event.getActionIndex());
        int actionMasked = event.getActionMasked();

        // An ignored gesture stays ignored until the next ACTION_DOWN
        if(actionMasked != MotionEvent.ACTION_DOWN && ignoreGesture)
            return false;

        switch (actionMasked){
            case MotionEvent.ACTION_DOWN:
                ignoreGesture = false;
                // A new gesture starts from a clean state, so fingers left over from a gesture
                // that never got ACTION_UP are dropped.
                reset();
                firstFinger = new Finger(event);
                if(listener != null)
                    listener.onTouchDown(firstFinger.xStart, firstFinger.yStart);
                break;
            // Only one extra finger is tracked. A third pointer goes down while both slots are
            // full and is ignored, though the event still returns true.
            case MotionEvent.ACTION_POINTER_DOWN:
                if(firstFinger != null && secondFinger == null){
                    secondFinger = new Finger(event);
                    // Resetting the first finger's start makes two-finger movement, scale and
                    // angle begin from the moment both fingers are down, so earlier single-finger
                    // motion is not carried over.
                    firstFinger.resetStart();
                    if(listener != null) {
                    float[] mp = Finger.getMidpoint(firstFinger, secondFinger);
                    listener.onSecondFingerDown(mp[0], mp[1]);
                    }
                }
                else if(firstFinger == null){
                    // Reached when the first slot was emptied by a lifted finger and only the
                    // second remains. Slots are never reassigned, so the rest of the gesture is
                    // dropped.
                    ignoreGesture = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Both fingers are updated before getMovement and the pair metrics are read, so
                // all three use positions from this same event.
                if(firstFinger != null || secondFinger != null) {
                    if(firstFinger != null) {
                        firstFinger.updatePosition(event);
                    }
                    if (secondFinger != null) {
                        secondFinger.updatePosition(event);
                    }

                    float[] mv = getMovement();
                    double rotationAngle = 0;
                    double scale = 1;
                    if(firstFinger != null && secondFinger != null) {
                        rotationAngle = getRotationAngle();
                        scale = getScale();
                    }

                    if(firstFinger != null && secondFinger != null) {
                        if(listener != null)
                            listener.onTwoFingerMove(mv[0], mv[1], scale, rotationAngle);
                    }
                    else {
                        if(listener != null)
                            listener.onSingleFingerMove(mv[0], mv[1]);
                    }
                }
                else {
                    ignoreGesture = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // If the lifted pointer matches neither tracked finger, as with an untracked third
                // finger, nothing changes and the event still returns true.
                if(firstFinger != null && secondFinger != null) {
                    if (pointerId == firstFinger.pointerId) {
                        if(listener != null)
                            listener.onSecondFingerUp();
                        // The survivor's start is reset before onTouchDown is sent at its current
                        // position. The listener therefore sees a fresh single-finger gesture
                        // whose next move starts from zero.
                        secondFinger.resetStart();
                        firstFinger = null;
                        if(listener != null)
                            listener.onTouchDown(secondFinger.x, secondFinger.y);
                    }
                    else if (pointerId == secondFinger.pointerId) {
                        if(listener != null)
                            listener.onSecondFingerUp();
                        firstFinger.resetStart();
                        secondFinger = null;
                        if(listener != null)
                            listener.onTouchDown(firstFinger.x, firstFinger.y);
                    }
                }
                else {
                    ignoreGesture = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener is told before reset, while both fingers can still be read through
                // getFirstFinger and getSecondFinger.
                if(listener != null)
                    listener.onTouchEnd();
                reset();
                break;
        }

        return true;
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    public interface GestureListener {

        void onTouchDown(float x, float y);
        void onSecondFingerDown(float x, float y);
        void onSecondFingerUp();
        void onSingleFingerMove(float dx, float dy);
        void onTouchEnd();
        void onTwoFingerMove(float dx, float dy, double scaleFactor, double angleDelta);

    }

    public static class Finger {

        public int pointerId = -1;
        public float xStart = 0;
        public float yStart = 0;
        public float x = 0;
        public float y = 0;

        private Object tag = null;

        /**
         * Throws unless the event is a down or pointer-down, because only then does the action
         * index point at the newly placed pointer.
         */
        public Finger(MotionEvent event) {
            if(event.getActionMasked() != MotionEvent.ACTION_DOWN && event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN)
                throw new RuntimeException("Can register finder only on ACTION_DOWN or ACTION_POINTER_DOWN");

            pointerId = event.getPointerId(event.getActionIndex());
            int pointerIndex = event.findPointerIndex(pointerId);
            xStart = event.getX(pointerIndex);
            yStart = event.getY(pointerIndex);
            x = xStart;
            y = yStart;
        }

        //Midpoint shift when two fingers are moving
        public static float[] getMidpointShift(Finger f1, Finger f2) {
            if(f1==null || f2==null)
                return new float[] {0, 0};

            // For example, with starts (0,0) and (100,0) and current points (20,10) and (120,10),
            // the midpoints are (50,0) and (70,10), so the shift is {20, 10}.
            float xMidStart = (f1.xStart + f2.xStart)/2;
            float yMidStart = (f1.yStart + f2.yStart)/2;

            float xMidCurrent = (f1.x + f2.x)/2;
            float yMidCurrent = (f1.y + f2.y)/2;

            return new float[] {xMidCurrent - xMidStart, yMidCurrent - yMidStart};
        }

        //Midpoint position when they were put down initially
        public static float[] getMidpoint(Finger f1, Finger f2) {
            if(f1==null || f2==null)
                return new float[] {0, 0};

            float xMidStart = (f1.xStart + f2.xStart)/2;
            float yMidStart = (f1.yStart + f2.yStart)/2;

            return new float[] {xMidStart, yMidStart};
        }

        // <1 - shrink, >1 - enlarge
        public static double getScaleFactor(Finger f1, Finger f2) {

            if(f1==null || f2==null)
                return 1;

            // The result is the current finger distance divided by the starting distance. For
            // example, 100 px apart at start and 150 px now gives 1.5.
            double dxStart = f2.xStart - f1.xStart;
            double dyStart = f2.yStart - f1.yStart;
            double doughtStart = Math.sqrt( dxStart*dxStart + dyStart*dyStart );

            double dx = f2.x - f1.x;
            double dy = f2.y - f1.y;
            double dought = Math.sqrt( dx*dx + dy*dy );

            return (dought / doughtStart);
        }

        public static double getAngleDelta(Finger f1, Finger f2) {
            if(f1==null || f2==null)
                return 0;

            // atan2 gives the direction from f1 to f2 in the range −180° to 180°. For example, f2
            // at (100,0) then (0,100) relative to f1 gives 0° then 90°. Combining the two is left
            // to DisplayUtils.Geometry.angleDifference.
            double startAngleRad = Math.atan2(f2.yStart - f1.yStart, f2.xStart - f1.xStart);
            double startAngleDeg = Math.toDegrees(startAngleRad);
            double currentAngleRad = Math.atan2(f2.y - f1.y, f2.x - f1.x);
            double currentAngleDeg = Math.toDegrees(currentAngleRad);

            return DisplayUtils.Geometry.angleDifference(startAngleDeg, currentAngleDeg);
        }

        public float[] getMovement() {
            return new float[] {getDeltaX(), getDeltaY()};
        }

        public float getDeltaX() {
            return x - xStart;
        }

        public float getDeltaY() {
            return y - yStart;
        }

        public void resetStart() {
            xStart = x;
            yStart = y;
        }

        /**
         * When the event does not contain this pointer, findPointerIndex returns −1 and the last
         * position is kept.
         */
        public void updatePosition(MotionEvent event) {
            int pointerIndex = event.findPointerIndex(pointerId);
            if(pointerIndex != -1) {
                x = event.getX(pointerIndex);
                y = event.getY(pointerIndex);
            }
        }

        @Override
        public String toString() {
            return "Finger{" +
                    "pointerId=" + pointerId +
                    ", xStart=" + xStart +
                    ", yStart=" + yStart +
                    ", x=" + x +
                    ", y=" + y +
                    ", tag=" + tag +
                    '}';
        }
    }

}
