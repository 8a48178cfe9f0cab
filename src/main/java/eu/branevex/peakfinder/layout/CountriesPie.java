/*
 * Draws a chart of per-country counts in which each wedge is filled with that country's flag, and
 * lets the user open one wedge to see its count. The outer view is a square FrameLayout. It sorts
 * the entries by count, gives each one a Slice child whose angle matches its share, and stacks a
 * centred label on top when a wedge is open. Angles are in degrees, measured clockwise from the
 * top of the circle, both when slices draw and when a tap is hit-tested. A short tap, detected in
 * onTouchEvent, reaches the click listener built in initViews. That listener closes any open
 * wedge, or else finds the wedge under the touch angle, animates it out to a full disc, shows its
 * count and notifies the OnCountrySelectedListener. selectCountry does the same from code but does
 * not notify.
 */
package eu.branevex.peakfinder.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CountriesPie extends FrameLayout
{
    /**
     * Receives a copy of the entry whose wedge was opened by a tap; selectCountry does not call
     * it.
     */
    public interface OnCountrySelectedListener {
        void onCountrySelected(CountryEntry entry);
    }

    /**
     * One wedge of the pie, drawn in its own square with its flag clipped to the wedge shape.
     * progress runs from 0, the wedge at its laid-out angles with a hole, to 1, a full disc with
     * no hole, and the three getters below interpolate linearly between those shapes.
     */
    public class Slice extends View
    {
        private CountryEntry entry = new CountryEntry();
        private Bitmap flagBitmap = null;
        private double startAngle = 0;
        private double endAngle = 60;
        private double progress = 0;
        /**
         * One animator serves both directions; animateSlice clears its listeners before each run
         * so callbacks never pile up.
         */
        private ValueAnimator animator = ValueAnimator.ofFloat();
        /**
         * Set only when an animation finishes, so it stays false while a wedge is still opening
         * and true while it is closing.
         */
        private boolean expanded = false;
        /**
         * Scratch lists reused by onDraw to find the bounding box of the wedge.
         */
        private ArrayList<Double> xPoints = new ArrayList<>();
        private ArrayList<Double> yPoints = new ArrayList<>();
        private Path path = new Path();
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private RectF arcBounds = new RectF();
        private Rect srcRect = new Rect();
        private Rect dstRect = new Rect();

        public Slice(Context context)
        {
            super(context);
            init();
        }

        /**
         * Moves the end angle toward 360 as progress grows; an end of 180 at progress 0.5 gives
         * 180*0.5 + 360*0.5 = 270.
         */
        private double getEndAngleAnimated()
        {
            return endAngle * (1 - progress) + 360 * progress;
        }

        /**
         * Hole radius in pixels, shrinking from innerRadiusRatio of the outer radius to zero; with
         * ratio 0.35, width 400 and progress 0 it is 0.35*200 = 70.
         */
        private double getInnerRadiusAnimated()
        {
            return innerRadiusRatio * (1 - progress) * getWidth() / 2;
        }

        /**
         * Pulls the start angle toward 0, so together with the end angle the wedge grows in both
         * directions until it covers the circle.
         */
        private double getStartAngleAnimated()
        {
            return startAngle * (1 - progress);
        }

        /**
         * Toggles the wedge: when closed it animates progress up to 1 and marks it expanded at the
         * end, and when expanded it animates back to 0. A call made while an animation runs is
         * ignored.
         */
        private void animateSlice()
        {
            if (animator.isRunning())
                return;

            double animDuration = 350;
            // The duration scales with the larger of the two angles still to cover. Example: start
            // 90 and end 180 give max(90, 180)/360 * 350 = 175 ms.
            animDuration *= Math.max(startAngle, 360 - endAngle) / 360;
            if (!expanded)
            {
                animator.setFloatValues((float)progress, 1);
                // Listeners from the previous run are dropped so only the current direction's end
                // handler sets expanded.
                animator.removeAllListeners();
                animator.removeAllUpdateListeners();
                animator.setDuration((long)animDuration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        progress = (float)valueAnimator.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter()
                {

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        expanded = true;
                    }
                });
            }
            else
            {
                animator.setFloatValues((float)progress, 0);
                animator.removeAllListeners();
                animator.removeAllUpdateListeners();
                animator.setDuration((long)animDuration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        progress = (float)valueAnimator.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter()
                {

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        expanded = false;
                    }
                });
            }
            animator.start();
        }

        private void init()
        {
            path = new Path();
            paint = new Paint();
            // -1 is MATCH_PARENT in both directions, so every slice covers the same square as the
            // pie and shares its centre.
            setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        }

        /**
         * Closes the wedge at once, without animation, by zeroing progress and redrawing.
         */
        private void reset()
        {
            expanded = false;
            progress = 0;
            invalidate();
        }

        private void setSlice(CountryEntry entry, double startAngle, double endAngle)
        {
            this.entry = entry;
            this.startAngle = startAngle;
            this.endAngle = endAngle;
            // The flag may be null, in which case onDraw draws nothing for this slice, borders
            // included.
            flagBitmap = MainActivity.loadFlagBitmap(getContext(), entry.name);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // The geometry assumes a circle filling a square view. The parent's onMeasure makes
            // the pie square, and until this slice has equal width and height it draws nothing.
            if (getWidth() != getHeight())
                return;

            int width = getWidth();
            double r = width / 2.0;
            double innerRadius = getInnerRadiusAnimated();
            double startAngle = getStartAngleAnimated();
            double endAngle = getEndAngleAnimated();
            double deltaAngle = endAngle - startAngle;
            double startAngleRad = Math.toRadians(startAngle);
            double endAngleRad = Math.toRadians(endAngle);

            // Calculate bounds testing vertical and horizontal extremes
            xPoints.clear();
            yPoints.clear();
            // The centre is always part of a wedge, so it seeds both lists. Each compass point at
            // 90 (right), 180 (bottom) and 270 (left) that lies inside the angle range is then
            // added as an extreme.
            xPoints.add(0.0);
            yPoints.add(0.0);
            if (startAngle <= 90 && endAngle >= 90)
                xPoints.add(r);
            if (startAngle <= 180 && endAngle >= 180)
                yPoints.add(r);
            if (startAngle <= 270 && endAngle >= 270)
                xPoints.add(-r);

            // Calculate extreme points along access for radius line
            double y1 = -innerRadius * Math.sin(startAngleRad);
            double x1 = innerRadius * Math.cos(startAngleRad);
            double y2 = innerRadius * Math.sin(endAngleRad);
            double x2 = innerRadius * Math.cos(endAngleRad);
            double y3 = r * Math.sin(startAngleRad);
            double x3 = -r * Math.cos(startAngleRad);
            double y4 = r * Math.sin(endAngleRad);
            double x4 = -r * Math.cos(endAngleRad);
            // With clockwise-from-top angles, a point at angle a and radius r sits at x = r sin a,
            // y = -r cos a. So y3 and y4 are x coordinates and x3 and x4 are y coordinates of the
            // outer arc's ends. For a 0 to 90 wedge the box comes out as x 0..r and y -r..0, the
            // top-right quadrant.
            xPoints.add(y3);
            xPoints.add(y4);
            yPoints.add(x3);
            yPoints.add(x4);
            // Find minimums and maximums to get clip bounds
            double xMin = Collections.min(xPoints);
            double xMax = Collections.max(xPoints);
            double yMin = Collections.min(yPoints);
            double yMax = Collections.max(yPoints);
            int bitmapWidth = (int)Math.abs(xMax - xMin);
            int bitmapHeight = (int)Math.abs(yMax - yMin);

            // The outer save holds the move of the origin to the centre for both fill and borders.
            // The inner save holds the clips and is undone before the borders, so the strokes are
            // not cut by the wedge clip.
            canvas.save();
            canvas.translate((float)r, (float)r);
            canvas.save();
            // Clip to circle
            path.rewind();
            path.addCircle(0, 0, (float) r, Path.Direction.CW);
            canvas.clipPath(path);

            // Clip them to inner circle if hole exists
            boolean hasHole = innerRadius >= 4;
            // Below 4 pixels the hole is dropped, which happens near the end of opening as the
            // hole radius shrinks toward zero.
            if (hasHole)
            {
                path.rewind();
                path.addCircle(0, 0, (float) innerRadius, Path.Direction.CW);
                canvas.clipPath(path, Region.Op.DIFFERENCE);
            }
            // Clip them to slice
            if (deltaAngle < 360)
            {
                // The path goes from the centre to the outer point at the start angle, along the
                // arc and back. arcTo measures angles from the 3 o'clock position, hence the 90
                // degree shift.
                path.rewind();
                path.moveTo(0, 0);
                float x5 = (float)(r * Math.sin(startAngleRad));
                float y5 = (float)(-r * Math.cos(startAngleRad));
                path.lineTo(x5, y5);
                arcBounds.set((float)-r, (float)-r, (float)r, (float)r);
                path.arcTo(arcBounds, (float)(startAngle - 90), (float)deltaAngle);
                path.close();
                canvas.clipPath(path);
            }
            if (flagBitmap == null)
                return;
            // Draw actual image on bounds of calculated size clipped to drawing pie
            srcRect.set(0, 0, flagBitmap.getWidth(), flagBitmap.getHeight());
            // The flag is stretched to the wedge's bounding box rather than the whole circle, so a
            // narrow wedge squeezes the whole flag into its extent.
            dstRect.set((int)xMin, (int)yMin, (int)xMin + bitmapWidth, (int)yMin + bitmapHeight);
            canvas.drawBitmap(flagBitmap, srcRect, dstRect, null);
            canvas.restore();

            // Draw borders
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            // A negative borderWidth is a fraction of the view width, so the default -0.013 on a
            // 500 pixel pie gives a 6.5 pixel stroke. A positive value is in pixels, limited to a
            // tenth of the width: 60 on a 500 pixel pie is 0.12 of it and becomes 50.
            if (borderWidth < 0)
                paint.setStrokeWidth((float)width * (float)Math.abs(borderWidth));
            else
            {
                double borderHUnit = borderWidth / width;
                if (borderHUnit > 0.1)
                    borderHUnit = Math.abs(0.1) * width;
                else
                    borderHUnit = borderWidth;
                paint.setStrokeWidth((float)borderHUnit);
            }
            // Exact equality holds when progress is 1, giving exactly 0 and 360, or when one entry
            // takes the whole circle, since 360*count/count is 360.
            if (deltaAngle == 360)
            {
                // Ellipse case, just need circle plus optionally hole
                canvas.drawCircle(0, 0, (float)r, paint);
                if (hasHole)
                    canvas.drawCircle(0, 0, (float)innerRadius, paint);
            }
            else
            {
                // Pie case, draw line, arc from starting point, close arc and optionally hole arc
                canvas.drawLine((float)y2, (float)-x2, (float)y4, (float)x4, paint);
                // Only the end radius has been stroked, from the hole edge to the rim. In the
                // laid-out pie each start radius lies on the previous wedge's end radius, and the
                // first one lies on the last wedge's at 360.
                arcBounds.set((float)-r, (float)-r, (float)r, (float)r);
                canvas.drawArc(arcBounds, (float)startAngle - 90, (float)deltaAngle, false, paint);
                if (hasHole)
                {
                    arcBounds.set((float)-innerRadius, (float)-innerRadius, (float)innerRadius, (float)innerRadius);
                    canvas.drawArc(arcBounds, (float)startAngle - 90, (float)deltaAngle, false, paint);
                }
            }
            canvas.restore();
        }
    }

    /**
     * A plain name and count pair. The chart hands out copies made with the copy constructor, so
     * changes a caller makes never reach the entry a slice draws.
     */
    public static class CountryEntry
    {
        public String name = "";
        public int count = 0;

        public CountryEntry()
        {

        }

        public CountryEntry(CountryEntry entry)
        {
            this.name = entry.name;
            this.count = entry.count;
        }

        public CountryEntry(String name, int count)
        {
            this.name = name;
            this.count = count;
        }

        /**
         * Builds one entry per map pair in the map's iteration order; no counts are filtered here,
         * since setEntries drops the non-positive ones.
         */
        public static ArrayList<CountryEntry> fromMap(Map<String, Integer> map)
        {
            ArrayList<CountryEntry> entries = new ArrayList<>();
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, Integer> pair = (Map.Entry<String, Integer>) iterator.next();
                entries.add(new CountryEntry(pair.getKey(), pair.getValue()));
            }
            return entries;
        }
    }

    /**
     * Entries currently shown, in descending count order once layoutSlices has run; setEntries
     * keeps the caller's list itself.
     */
    private ArrayList<CountryEntry> entries = new ArrayList<>();
    /**
     * Hole radius as a fraction of the outer radius.
     */
    private double innerRadiusRatio = 0.35;
    /**
     * Negative means a fraction of the view width and positive means pixels; see Slice.onDraw.
     */
    private float borderWidth = -0.013f;
    private int borderColor = Color.WHITE;
    private OnCountrySelectedListener onCountrySelectedListener;
    /**
     * Entries read from the XML attribute, held until onFinishInflate turns them into slices.
     */
    private ArrayList<CountryEntry> pendingEntries = new ArrayList<>();
    private Paint fillPaint = new Paint();
    private Paint textBackgroundPaint = new Paint();
    private Paint textPaint = new Paint();
    private RectF bounds = new RectF();
    private Paint clearPaint = new Paint();
    private FrameLayout labelContainer;
    private TextView label;
    /**
     * Last touch position, read by the click handler to find the tapped angle.
     */
    private int touchX = 0;
    private int touchY = 0;
    /**
     * Position of the last ACTION_DOWN, used to tell a tap from a drag.
     */
    private int downX = 0;
    private int downY = 0;

    public CountriesPie(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Attributes are read by index into the CountriesPie styleable: 2 is the entries text, 3
        // the hole ratio, 1 the border width and 0 the border colour. Missing ones keep the field
        // defaults.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CountriesPie);
        String entriesString = a.getString(2);
        innerRadiusRatio = a.getFloat(3, (float)innerRadiusRatio);
        borderWidth = a.getDimension(1, borderWidth);
        borderColor = a.getColor(0, borderColor);
        a.recycle();

        pendingEntries = new ArrayList<>();
        if (entriesString != null)
        {
            try
            {
                // Expects pairs like at:3;cz:5, which gives two entries. The first malformed pair,
                // such as one without a colon or with a non-numeric count, throws and ends
                // parsing, keeping the pairs read before it.
                String[] entriesArray = entriesString.split(";");
                for (String entryString : entriesArray)
                {

                    String[] entryArray = entryString.split(":");
                    pendingEntries.add(new CountryEntry(entryArray[0], Integer.parseInt(entryArray[1])));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        initViews();
    }

    public float getBorderWidth()
    {
        return borderWidth;
    }

    // Get currently selected entry or null if none is selected
    public CountryEntry getSelectedEntry()
    {
        // Returns a copy of the first expanded slice's entry. A slice still animating open is not
        // yet expanded, so this returns null during opening.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (!(v instanceof  Slice))
                continue;
            Slice slice = (Slice) v;
            if (slice.expanded)
                return new CountryEntry(slice.entry);
        }
        return null;
    }

    /**
     * Turns each key of the object into an entry with its integer value as count, in the order
     * keys() yields them.
     */
    public static ArrayList<CountryEntry> entriesFromJson(JSONObject json)
    {
        Iterator<String> keys = json.keys();
        ArrayList<CountryEntry> entries = new ArrayList<>();
        while (keys.hasNext())
        {
            String key = keys.next();
            try
            {
                int count = json.getInt(key);
                entries.add(new CountryEntry(key, count));
            }
            catch (JSONException e)
            {
                // Skip values that are not integers
            }
        }
        return entries;
    }

    public void selectCountry(String countryCode)
    {
        // If the requested country is already open, it is closed with animation. Otherwise any
        // open wedge is snapped shut and the matching one is opened and labelled.
        CountryEntry selectedEntry = getSelectedEntry();
        if (selectedEntry != null && Objects.equals(getSelectedEntry().name, countryCode))
        {
            // Close openend slices in case openend slice is selected one
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (!(v instanceof Slice))
                    continue;
                Slice slice = (Slice) v;
                if (slice.expanded)
                {
                    removeView(labelContainer);
                    slice.animateSlice();
                }
            }
        }
        else
        {
            // Otherwise close any previous slice expansion if any ...
            for (int i = 0; i < getChildCount(); i++)
            {
                View v = getChildAt(i);
                if (!(v instanceof Slice))
                    continue;
                Slice slice = (Slice) v;
                if (slice.expanded)
                {
                    removeView(labelContainer);
                    slice.reset();
                }
            }
            for (int i = 0; i < getChildCount(); i++)
            {
                View v = getChildAt(i);
                if (!(v instanceof Slice))
                    continue;
                Slice slice = (Slice) v;
                if (Objects.equals(slice.entry.name, countryCode))
                {
                    // Moving the slice to the end of the child list draws it above the others, so
                    // as it grows into a full disc it covers them.
                    slice.bringToFront();
                    slice.animateSlice();
                    label.setText(slice.entry.count + " " + getContext().getString(R.string.count_records));
                    // The container is removed first because addView refuses a view that already
                    // has a parent; adding it last keeps the label above the slices.
                    removeView(labelContainer);
                    addView(labelContainer);
                    return;
                }
            }
        }
    }

    public OnCountrySelectedListener getOnCountrySelectedListener() {
        return onCountrySelectedListener;
    }

    @Override
    public boolean performClick()
    {
        // super.performClick runs the OnClickListener set in initViews, which does the hit test.
        super.performClick();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float size = getWidth();
        // With no entries there are no slices, so the pie itself draws a translucent disc with a
        // boxed no-data message in the middle.
        if (entries.size() == 0)
        {
            // Draw round background
            float radius = getWidth() / 2.0f;
            canvas.drawCircle(radius, radius, radius, fillPaint);

            // Draw no data string and box around it
            String noData = getContext().getString(R.string.No_data);
            int stringWidth = (int)textPaint.measureText(noData);
            int stringHeight = (int)textPaint.getTextSize();
            int padY = DisplayUtils.dpToPx(getContext(), 3);
            int padX = DisplayUtils.dpToPx(getContext(), 7);
            int boxCenterH = stringWidth / 2;
            int boxCenterV = stringHeight / 2;
            int center = (int)size / 2;
            // The box extends padX and padY beyond the measured text on each side, centred on the
            // view.
            canvas.drawRect(center - boxCenterH - padX, center - boxCenterV - padY, center + boxCenterH + padX, center + boxCenterV + padY, textBackgroundPaint);
            canvas.drawText(noData, center - boxCenterH, center - boxCenterV + stringHeight - padY, textPaint);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Add views to pie chart from pending entries
        if (pendingEntries.size() > 0)
        {
            // XML entries can only become slices once inflation has finished; the pending list is
            // then replaced with an empty one.
            setEntries(pendingEntries);
            pendingEntries = new ArrayList<>();
        }
        // Render mockup data in edit mode
        else if (isInEditMode())
        {
            String[] countries = {"ar", "at", "br", "ca", "cz", "dk", "fi", "fr", "gr", "it", "no", "sk", "sl", "sp", "se", "us"};
            // Preview data for the layout editor: 3 or 4 entries, since random()*2+3 lies in [3,
            // 5). Countries are picked at random and may repeat, with counts from 1 to 5.
            int entriesCount = (int)(Math.random() * 2 + 3);
            ArrayList<CountryEntry> mockupEntries = new ArrayList<>();
            for (int i = 0; i < entriesCount; i++)
            {
                String country = countries[(int)(Math.random() * countries.length)];
                int count = (int)(Math.random() * 5 + 1);
                mockupEntries.add(new CountryEntry(country, count));
            }
            setEntries(mockupEntries);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The pie takes the smaller of the offered width and height, ignoring the measure modes,
        // so 400 by 300 becomes 300 by 300.
        widthSize = widthSize > heightSize ? heightSize : widthSize;
        bounds.set(0, 0, widthSize, widthSize);

        setMeasuredDimension(widthSize, widthSize);
        // Children are measured with the same exact square so each Slice gets equal width and
        // height, which its onDraw needs.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        touchX = (int)event.getX();
        touchY = (int)event.getY();
        int slopX = touchX - downX;
        int slopY = touchY - downY;
        int action = event.getAction();
        // getActionMasked already equals the action with the pointer bits cleared, so the AND
        // yields the masked action.
        int actionCode = action &  event.getActionMasked();
        switch (actionCode)
        {
            case MotionEvent.ACTION_DOWN:
                downX = touchX;
                downY = touchY;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // A release within the system touch slop of the press point counts as a tap;
                // longer movements are ignored.
                double distance = Math.sqrt(slopX * slopX + slopY * slopY);
                int minSize = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (distance <= minSize)
                    performClick();
                break;
        }
        // Returning true for every event keeps the move and up events of the gesture coming to
        // this view.
        return true;
    }

    public void setBorderWidth(float width)
    {
        // Caps a fractional border at a tenth of the width; positive pixel values are capped
        // later, when drawn.
        borderWidth = width < -0.1 ? -0.1f : width;
    }

    public void setEntries(ArrayList<CountryEntry> entries)
    {
        // Removes non-positive counts in place from the caller's list. Stepping i back re-checks
        // the element that moved into the freed index, so [a:0, b:0, c:2] leaves just c.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).count <= 0) {
                entries.remove(i);
                i--;
            }
        }
        // An empty result leaves the current entries and slices as they were.
        if (entries.size() == 0)
            return;
        this.entries = entries;
        layoutSlices();
    }

    public void setEntries(JSONObject json)
    {
        setEntries(entriesFromJson(json));
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        onCountrySelectedListener = listener;
    }

    private void layoutSlices()
    {
        // Removing all views also drops the label container, so a rebuilt pie starts with no wedge
        // open.
        removeAllViews();
        // Larger counts come first, starting at the top and running clockwise; all counts are
        // positive here, so the subtraction cannot overflow.
        Collections.sort(entries, new Comparator<CountryEntry>() {
            @Override
            public int compare(CountryEntry o1, CountryEntry o2) {
                return o2.count -o1.count ;
            }
        });
        int countSum = 0;
        for (CountryEntry entry : entries)
            countSum += entry.count;
        double startAngle = 0;
        for (CountryEntry entry : entries)
        {
            // Each wedge gets its share of 360 degrees and starts where the previous one ended, so
            // counts 3 and 1 give 0 to 270 and 270 to 360. countSum is positive because setEntries
            // only passes positive counts.
            double arcAngle = (double)(360 * entry.count) / countSum;
            Slice slice = new Slice(getContext());
            slice.setSlice(entry, startAngle, startAngle + arcAngle);
            addView(slice);
            startAngle += arcAngle;
        }
    }

    private void initViews()
    {
        // Build the label shown in the middle of the pie
        GradientDrawable labelBackgroundDrawable = new GradientDrawable();
        labelBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        labelBackgroundDrawable.setCornerRadius(DisplayUtils.dpToPx(getContext(), 4));
        labelBackgroundDrawable.setColor(Color.argb(220, 255, 255, 255));
        labelBackgroundDrawable.setStroke(DisplayUtils.dpToPx(getContext(), 1), Color.WHITE);

        // The container is built once and then added to or removed from the pie as wedges open and
        // close.
        labelContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.leftMargin = params.rightMargin = DisplayUtils.dpToPx(getContext(), 10);
        params.topMargin = params.bottomMargin = DisplayUtils.dpToPx(getContext(), 5);
        labelContainer.setLayoutParams(params);
        labelContainer.setBackground(labelBackgroundDrawable);

        label = new TextView(getContext());
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.leftMargin = params.rightMargin = DisplayUtils.dpToPx(getContext(), 5);
        params.topMargin = params.bottomMargin = DisplayUtils.dpToPx(getContext(), 5);
        label.setLayoutParams(params);
        label.setMaxLines(2);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        labelContainer.addView(label);

        // FrameLayout skips onDraw by default; this enables it so the no-data placeholder can be
        // drawn.
        setWillNotDraw(false);
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // fillPaint and textBackgroundPaint serve the no-data placeholder.
        fillPaint.setColor(getResources().getColor(R.color.colorPrimary));
        fillPaint.setAlpha(60);

        textBackgroundPaint.setColor(getResources().getColor(R.color.colorPrimary));
        textBackgroundPaint.setAlpha(150);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DisplayUtils.dpToPx(getContext(), 14));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The label is hidden on every tap and shown again only if a wedge is opened.
                removeView(labelContainer);
                // y is flipped to point up, so atan2 gives a counterclockwise angle from the
                // right. Negating, wrapping and adding 90 turns it into the clockwise-from-top
                // angle the slices use. A tap straight above the centre gives atan2 90, negated
                // -90, wrapped 270, shifted 360, normalised 0; one straight below gives 180.
                double x = touchX - getWidth() / 2.0;
                double y = getHeight() / 2.0 - touchY;
                double slopAngle = -Math.toDegrees(Math.atan2(y, x));
                slopAngle += slopAngle < 0 ? 360 : 0;
                slopAngle += 90;
                slopAngle = ((slopAngle % 360) + 360) % 360;

                // If a wedge is open, any tap closes it and nothing else happens.
                for (int i = 0; i < getChildCount(); i++)
                {
                    View child = getChildAt(i);
                    if (child instanceof Slice)
                    {
                        Slice slice = (Slice)child;
                        if (slice.expanded)
                        {
                            slice.bringToFront();
                            slice.animateSlice();
                            return;
                        }
                    }
                }

                // Otherwise the wedge whose laid-out range contains the angle opens. Only the
                // angle is tested, so taps in the hole or in the corners outside the circle still
                // select, and a tap exactly on a boundary goes to the first matching child.
                for (int i = 0; i < getChildCount(); i++)
                {
                    View child = getChildAt(i);
                    if (child instanceof Slice)
                    {
                        Slice slice = (Slice)child;
                        if (slopAngle <= slice.endAngle && slopAngle >= slice.startAngle)
                        {
                            slice.bringToFront();
                            slice.animateSlice();
                            label.setText(slice.entry.count + " " + getContext().getString(R.string.count_records));
                            addView(labelContainer);
                            // The listener receives a copy of the entry.
                            if (onCountrySelectedListener != null)
                                onCountrySelectedListener.onCountrySelected(new CountryEntry(slice.entry));
                            return;
                        }
                    }
                }

            }
        });
    }
}
