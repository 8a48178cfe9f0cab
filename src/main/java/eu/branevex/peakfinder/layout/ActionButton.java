/*
 * Compound button that inflates an icon-and-text layout into itself and fills it from XML
 * attributes. The constructor reads and recycles the attributes first. bindContent then inflates
 * the layout and sets the default icon and label. Any attribute values present then override those
 * defaults, so bindContent must run before them.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.ActionButtonBinding;

public class ActionButton extends FrameLayout {
	private ActionButtonBinding binding = null;
	
	
	public ActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Get attribs
    	TypedArray ats = getContext().obtainStyledAttributes(attrs, R.styleable.ActionButton);
    	Drawable imageDrawable = ats.getDrawable(0);
    	String textValue = ats.getString(1);
    	ats.recycle();
    	// Bind content
		bindContent();
		// Set attribs
		if(imageDrawable != null)
			binding.icon.setImageDrawable(imageDrawable);
		// Blank or whitespace-only text is ignored, so the "Action" label from bindContent stays;
		// a missing icon likewise keeps the default drawable.
		if(textValue != null && textValue.trim().length() > 0)
			binding.text.setText(textValue);
	}
	
	
	private void bindContent() {
		binding = ActionButtonBinding.inflate(LayoutInflater.from(getContext()));
		this.addView(binding.getRoot());

		if(isInEditMode()) {
			binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.none));
			binding.text.setText("");
		}
		else {
			binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.record_ico));
			binding.text.setText("Action");
		}
	}
}
