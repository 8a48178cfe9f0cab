/*
 * Shows a Play Billing product as a row with its name, description and price. setProduct fills all
 * three fields from the SkuDetails and keeps the object in the public field. The single setters
 * let a caller fill or recolor the text fields one by one.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.android.billingclient.api.SkuDetails;

import eu.branevex.peakfinder.binding.InAppProductRowBinding;

/**
 * Shows product from Google Play Billing Client.
 */
public class ProductView extends FrameLayout
{
    private InAppProductRowBinding binding;
    public SkuDetails product;

    public ProductView(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        binding = InAppProductRowBinding.inflate(LayoutInflater.from(getContext()));
        this.addView(binding.getRoot());
    }

    public void setDescription(String description)
    {
        binding.description.setText(description);
    }

    public void setName(String name)
    {
        binding.name.setText(name);
    }

    public void setNameTextColor(int color)
    {
        binding.name.setTextColor(color);
    }

    public void setPrice(String price)
    {
        binding.price.setText(price);
    }

    public void setPriceTextColor(int color)
    {
        binding.price.setTextColor(color);
    }

    public void setProduct(SkuDetails product)
    {
        this.product = product;
        // Only the title text before the first "(" is kept. For example, "Map Pack (Peaks)"
        // becomes "Map Pack " with its trailing space, and a title without "(" is shown unchanged.
        binding.name.setText(product.getTitle().split("\\(")[0]);
        binding.description.setText(product.getDescription());
        binding.price.setText(product.getPrice());
    }

}
