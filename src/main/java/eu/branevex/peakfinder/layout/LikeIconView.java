/*
 * An image button that shows a like icon, either filled with the accent tint or as an outline with
 * a gray tint. setLiked swaps both the bitmap and the tint and stores the flag. Until setLiked is
 * first called, the outline icon has no tint.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.BitmapFactory;

import androidx.appcompat.widget.AppCompatImageView;

import eu.branevex.peakfinder.R;

/**
 * Like button showing filled or empty icon.
 */
public class LikeIconView extends AppCompatImageView
{
    private boolean liked = false;

    public LikeIconView(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        this.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),
               R.drawable.like_ico));
    }

    @Override
    public boolean performClick()
    {
        // Redraws the icon for the current stored state and does not flip it; the normal click
        // handling follows.
        setLiked(liked);
        return super.performClick();
    }

    public void setLiked(boolean liked)
    {
        if(liked)
        {
            this.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.like_ico_filled));
            this.setColorFilter(getResources().getColor(R.color.accent));
        }
        else
        {
            this.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.like_ico));
            this.setColorFilter(getResources().getColor(R.color.gray));
        }
        this.liked = liked;
    }
}
