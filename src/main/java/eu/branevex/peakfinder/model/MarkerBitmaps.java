/*
 * Draws a round map-marker bitmap: a white disc holding a smaller colored disc. When pin is set, a
 * radial-gradient halo is drawn behind it, everything but an upward wedge is erased, and two lines
 * trace the wedge's edges. createIconBitmap supplies a 15 dp size and the secondary theme color to
 * drawMarker.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;

public class MarkerBitmaps {

    public static Bitmap drawMarker(int iconSize, int color, boolean pin) {

        int width = (int) (1.7 * iconSize);
        int a = iconSize;
        int b = width;
        // z is how far the wedge reaches past the icon's edge. d is the wedge depth from the
        // center. c is the distance from the center to a wedge corner at (±b/2, -d), which sets
        // the bitmap's half-size. With iconSize 20: width 34, z 15, d 25, c = sqrt(17²+25²) ≈
        // 30.2, radius 30, bitmap 60×60.
        int z = (int) (1.5*(a/2.0));
        double d = a/2.0+z;
        double c = Math.sqrt((b*b/4.0)+(d*d));
        int radius = (int) c;
        Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        // The gradient fades from the color at the center to transparent at radius. MIRROR only
        // affects points beyond that radius.
        RadialGradient radialGradient = new RadialGradient(0, 0, radius, color, Color.TRANSPARENT, Shader.TileMode.MIRROR);
        Paint paintRadialGradient = new Paint();
        paintRadialGradient.setAntiAlias(true);
        paintRadialGradient.setColor(color);
        paintRadialGradient.setDither(true);
        paintRadialGradient.setShader(radialGradient);
        Paint paintClear = new Paint();
        paintClear.setAntiAlias(true);
        paintClear.setColor(Color.TRANSPARENT);
        // CLEAR erases the pixels under the path instead of painting them, cutting the halo away
        // outside the wedge.
        paintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Paint paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setColor(color);
        paintLine.setAlpha(150);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(iconSize / 23f);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        Paint paintWhite = new Paint();
        paintWhite.setAntiAlias(true);
        paintWhite.setColor(Color.WHITE);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.save();
        // Shapes are drawn around (0,0) at the bitmap center. The save/restore pair undoes this
        // translation.
        canvas.translate(radius,radius);
        if (pin == true) {
            canvas.drawCircle(0,0,radius,paintRadialGradient);
            // beta is the wedge's half-angle measured from straight up, taken from half-width b/2
            // over depth d.
            double beta = Math.atan(b/2d/d);
            float left = -radius, top = -radius, right = radius, bottom = radius;
            RectF boundary = new RectF(left, top, right, bottom);
            Path pinPath = new Path();
            float x1 = iconSize/2f, y1 = 0;
            float x2 = width/2f, y2 = (float) -d;
            float contextAngle = (float) (360f - Math.toDegrees(beta)*2f);
            pinPath.moveTo(x1, y1);
            pinPath.lineTo(x2, y2);
            // Android arc angles start on the positive x axis and run clockwise, with up at -90°.
            // The arc starts at the upper-right wedge corner and sweeps 360-2·beta round to the
            // upper-left corner. Because forceMoveTo is true, this starts a new contour. The lines
            // back through (-x1,0) and (x1,0) close it, leaving the wedge outside the erased area.
            pinPath.arcTo(boundary, (float) Math.toDegrees(beta)-90f, contextAngle, true);
            pinPath.lineTo(-x1, y1);
            pinPath.lineTo(x1, y1);
            pinPath.close();
            canvas.drawPath(pinPath, paintClear);
            canvas.drawLine(x1, 0, x2, y2, paintLine);
            canvas.drawLine(-x1, 0, -x2, y2, paintLine);
        }
        canvas.drawCircle(0, 0, iconSize/2f , paintWhite);
        // The colored disc has 6/7 of the white disc's radius, leaving a white ring. With iconSize
        // 20, the radii are 10 and about 8.57.
        canvas.drawCircle(0, 0, 6*(iconSize/2f)/7, paint);
        canvas.restore();
        return bitmap;
    }

    public static Bitmap createIconBitmap(Context context, boolean pin) {
        int iconSize = DisplayUtils.dpToPx(context, 15.0);
        int color = context.getResources().getColor(R.color.colorSecondary);
        return drawMarker(iconSize, color, pin);
    }

}
