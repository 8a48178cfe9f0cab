/*
 * A seek bar styled in code: a rounded light gray track and a round thumb, built as
 * GradientDrawables sized in dp and applied at construction with progress reset to 0.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;

public class SeekBar extends AppCompatSeekBar {

	public SeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		this.setProgressDrawable(Color.LTGRAY);
		setThumbStyle(getResources().getColor(R.color.colorSecondary), Color.WHITE);
		this.setProgress(0);
	}

	/**
	 * Builds a 21 dp oval with a 2 dp ring; the first argument colours the ring and the second the
	 * fill.
	 */
	public void setThumbStyle(int thumbColorStroke, int thumbFillStroke) {
		int dim = DisplayUtils.dpToPx(getContext(),21);
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(thumbFillStroke);
		shape.setStroke(DisplayUtils.dpToPx(getContext(), 2), thumbColorStroke);
		shape.setSize(dim, dim);
		setThumb(shape);
	}

	/**
	 * This overload takes a colour, and the inner call resolves to the Drawable version. The 3 px
	 * stroke uses colour 0, which is fully transparent, so only the 5 dp rounded fill shows.
	 */
	public void setProgressDrawable(int barColorStroke) {
		int radius = DisplayUtils.dpToPx(getContext(),5);
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadii(new float[]{radius,radius,radius,radius,radius,radius,radius,radius});
		shape.setColor(barColorStroke);
		shape.setStroke(3, 0);
		this.setProgressDrawable(shape);
	}

	/**
	 * Same thumb as setThumbStyle, but the fill and ring share one colour.
	 */
	public void setThumb(int barColorStroke) {
		int dim = DisplayUtils.dpToPx(getContext(),21);
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(barColorStroke);
		shape.setStroke(DisplayUtils.dpToPx(getContext(), 2), barColorStroke);
		shape.setSize(dim, dim);
		this.setThumb(shape);

	}

}
