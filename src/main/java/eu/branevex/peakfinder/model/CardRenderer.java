/*
 * Paints a card into a canvas: a filled background shape outlined in an emblem colour, then an
 * optional icon tinted with that colour and centred at up to half the card's size. Both colours
 * depend on dark mode. Paint, path and rect can be passed in to be reused across calls, or null to
 * allocate new ones. The canvas state is saved at the start and restored at the end, so the clip
 * does not affect later drawing.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

public class CardRenderer {

    /**
     * draw card into canvas
     */
    public static void drawCard(Context ctx, Canvas canvas, int width, int height, Drawable icon, float corners, Paint paint, Path path, RectF rect) {


        // Passed-in objects are reused and overwritten: their colour, style, stroke width,
        // geometry and bounds are all changed by this call.
        paint = paint ==null ? new Paint(Paint.ANTI_ALIAS_FLAG) : paint;
        path = path==null ? new Path() : path;
        rect = rect == null ? new RectF() : rect;

        canvas.save();

        // Rewinding clears any geometry a reused path still holds from an earlier call, so shapes
        // do not pile up.
        path.rewind();

        rect.set(0, 0, width, height);

        // Only the rounded shape is clipped, so the fill, stroke and icon stay inside the corners;
        // because a stroke is centred on its path, the clip cuts off its outer half.
        if(corners>0) {
            path.addRoundRect(rect, corners, corners, Path.Direction.CW);
            canvas.clipPath(path);
        } else {
            path.addRect(rect, Path.Direction.CW);
        }

        boolean darkMode = MainActivity.isDarkMode(ctx);
        int bgColor = darkMode ? ctx.getResources().getColor(R.color.blackLtr) : ctx.getResources().getColor(R.color.grayLtr);
        int emblemColor = darkMode ? ctx.getResources().getColor(R.color.gray) : ctx.getResources().getColor(R.color.grayLt);

        // The stroke scales with the shorter side; for a 200x100 card it is 100/25 = 4 px.
        float strokeWidth = Math.min(width, height)/25f;

        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(emblemColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(path, paint);


        double w2h = (double)width/(double)height;

        if(icon != null) {
            double iw2ih = (double) icon.getIntrinsicWidth() / (double) icon.getIntrinsicHeight();

            //transform icon into bounds
            int iw, ih;
            // The icon is fitted by comparing aspect ratios. For a 200x100 card (ratio 2) and a
            // 64x32 icon (ratio 2), width wins: iw = 100, ih = 50, placed at left 50, top 25. For
            // a 32x64 icon (ratio 0.5), height wins: ih = 50, iw = 25, left (200-25)/2 = 87.
            if (iw2ih >= w2h) {
                iw = (int) ((double) width / (double) 2);
                ih = (int) ((double) iw / iw2ih);
            } else {
                ih = (int) ((double) height / (double) 2);
                iw = (int) ((double) ih * iw2ih);
            }
            int il = (width - iw) / 2;
            int it = (height - ih) / 2;

            // SRC_ATOP keeps the icon's alpha and replaces its colours, so the icon is drawn in
            // the emblem colour.
            icon.setColorFilter(emblemColor, PorterDuff.Mode.SRC_ATOP);
            icon.setBounds(il, it, il + iw, it + ih);
            icon.draw(canvas);
        }

        canvas.restore();
    }
}
