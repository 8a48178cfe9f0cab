/*
 * Holds the map filter panel: it inflates MapFilterBinding, keeps the labels of three MinMaxPicker
 * sliders in step with their ranges, and turns the current control states into request parameter
 * objects when asked. The pickers report positions from 0 to 1, which the getters scale to values:
 * 8848 for peak height, maxTrailLength for trail length and maxElevationGain for elevation gain.
 * Each get...Filter method returns null when its layer checkbox is off, so callers can tell a
 * disabled layer from an empty filter.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.binding.MapFilterBinding;
import eu.branevex.peakfinder.model.RequestParams.PeakParams;
import eu.branevex.peakfinder.model.RequestParams.SuggestionParams;
import eu.branevex.peakfinder.model.RequestParams.TrailParams;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.ElevationFormatter;

public class MapFilterLayout extends FrameLayout {

    private MapFilterBinding binding;
    public boolean mountainRangesEnabled;
    public boolean peaksEnabled;
    public boolean trailsEnabled;
    /**
     * Upper ends used to scale picker positions; a trail picker whose max sits at 1 means no limit
     * rather than these values.
     */
    private int maxElevationGain = 3000;
    /**
     * Largest value the peaks limit field accepts as typed.
     */
    private int maxPeaksLimit = 100;
    private int maxTrailLength = 50000;

    public MapFilterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mountainRangesEnabled = false;
        peaksEnabled = false;
        trailsEnabled = false;
        init();
    }

    private void init() {
        binding = MapFilterBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());

        // Initial label for the full height range 0 to 8848; the lower end uses the rounded form
        // and the upper end the full format, as in the listener.
        binding.peakHeightSpanText.setText(ElevationFormatter.fromMeters(0.0).getRoundedValue(getContext()) + " - " + ElevationFormatter.fromMeters(8848.0).format(getContext()));
        binding.peakHeightPicker.setOnRangeChangeListener(new MinMaxPicker.OnRangeChangeListener() {
            @Override
            public void onRangeChanged(double min, double max) {
                // Positions are scaled by 8848 and truncated to int: min 0.25 gives 2212 and max
                // 0.5 gives 4424.
                binding.peakHeightSpanText.setText(ElevationFormatter.fromMeters((int)(min*8848)).getRoundedValue(getContext()) + " - " + ElevationFormatter.fromMeters((int)(max*8848)).format(getContext()));
            }
        });

        binding.showPeakNames.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The name display type choice is visible only while names are shown.
                binding.peakNameDisplayType.setVisibility(isChecked?VISIBLE : GONE);
            }
        });
        binding.peaksLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    final int num = Integer.parseInt(s.toString());
                    // setText re-enters this watcher with "100", which passes the check, so the
                    // rewrite stops after one round; the replacement must stay at or below
                    // maxPeaksLimit for that to hold. Text that does not parse, including empty
                    // text, is left as typed.
                    if (num > maxPeaksLimit){
                        binding.peaksLimit.setText("100");
                    }
                } catch (Exception e) {
                }    // it is not a valid number
            }
        });

        binding.trailLengthSpanText.setText(Distance.of(0).format(getContext(), 0) + " - ∞");
        binding.trailLengthPicker.setOnRangeChangeListener(new MinMaxPicker.OnRangeChangeListener() {
            @Override
            public void onRangeChanged(double min, double max) {
                String text = Distance.of((int)(min*maxTrailLength)).format(getContext(), 0) + " - ";
                // A max of exactly 1 shows "∞", matching getTrailMaxL returning 0; a max of 0.5
                // shows 25000 formatted.
                text += (max==1?"∞" : Distance.of((int)(max*maxTrailLength)).format(getContext(),1));
                binding.trailLengthSpanText.setText(text);
            }
        });
        binding.trailElevGainSpanText.setText(ElevationFormatter.fromMeters(0.0).format(getContext())  + " - ∞");
        binding.trailElevGainSpanPicker.setOnRangeChangeListener(new MinMaxPicker.OnRangeChangeListener() {
            @Override
            public void onRangeChanged(double min, double max) {
                String text = ElevationFormatter.fromMeters((int)(min*maxElevationGain)).format(getContext()) + " - ";
                text += (max==1?"∞" : ElevationFormatter.fromMeters((int)(max*maxElevationGain)).format(getContext()));
                binding.trailElevGainSpanText.setText(text);
            }
        });
    }

    /**
     * Passes root to each of the three range pickers.
     */
    public void attachRangePickers(ViewGroup root){
        binding.peakHeightPicker.addDisallowInterceptParent(root);
        binding.trailLengthPicker.addDisallowInterceptParent(root);
        binding.trailElevGainSpanPicker.addDisallowInterceptParent(root);
    }

    /**
     * Reports the peak names checkbox, not any layer checkbox.
     */
    public boolean isFilterEnabled() {
        return binding.showPeakNames.isChecked();
    }

    /**
     * Returns the spinner position, not a converted map type.
     */
    public int getMapType(){
        return binding.mapType.getSelectedItemPosition();
    }

    public int getMountainRangesDisplayMode(){
        return binding.mountainRangesDisplayMode.getSelectedItemPosition();
    }
    public SuggestionParams getMountainRangesFilter(){
        if (!binding.showMountainRanges.isChecked()){
            return null;
        }
        // A checked box yields a default SuggestionParams; no panel values are copied into it.
        SuggestionParams sp = new SuggestionParams();
        return sp;
    }

    public int getPeakMaxH(){
        return (int)(binding.peakHeightPicker.getMax()*8848);
    }

    public int getPeakMinH(){
        return (int)(binding.peakHeightPicker.getMin()*8848);
    }

    public int getPeakNamesDisplayType(){
        return binding.peakNameDisplayType.getSelectedItemPosition();
    }

    public PeakParams getPeaksFilter(){
        if (!binding.showPeaks.isChecked()){
            return null;
        }

        PeakParams p = new PeakParams();

        // A checked mode switch asks for the nearest peaks, an unchecked one for the highest.
        p.mode = binding.peaksMode.isChecked()? PeakParams.PeakMode.NEAREST : PeakParams.PeakMode.HIGHEST;
        p.minHeight = getPeakMinH();
        p.maxHeight = getPeakMaxH();
        p.limit = getPeaksLimit();
        p.onlyMyAscents = binding.myAscentsOnly.isChecked();
        return p;
    }

    public int getPeaksLimit(){
        int limit;
        try {
            // Falls back to 25 when the field does not parse, for example when it is empty.
            limit = Integer.parseInt(binding.peaksLimit .getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            limit = 25;
        }
        return limit;
    }

    // A maximum at the end of the range means "no limit", reported as 0
    public int getTrailElevGMax(){
        if (binding.trailElevGainSpanPicker.getMax()==1){
            return 0;
        }
        // Example: max 0.4 gives 1200 with maxElevationGain 3000.
        return (int) (binding.trailElevGainSpanPicker.getMax()*maxElevationGain);
    }

    public int getTrailElevGMin(){
        return (int)(binding.trailElevGainSpanPicker.getMin()*maxElevationGain);
    }

    public int getTrailMaxL(){
        // Same rule as elevation gain: max 1 returns 0, and max 0.3 returns 15000.
        if (binding.trailLengthPicker.getMax()==1){
            return 0;
        }
        return (int) (binding.trailLengthPicker.getMax()*maxTrailLength);
    }

    public int getTrailMinL(){
        return (int)(binding.trailLengthPicker.getMin()*maxTrailLength);
    }


    public TrailParams getTrailsFilter(){
        if (!binding.showTrails.isChecked()){
            return null;
        }
        // Uses the same scaling as the labels, so a max of 0 carries the picker's no-limit
        // position.
        TrailParams p = new TrailParams();
        p.minLength = getTrailMinL();
        p.maxLength = getTrailMaxL();
        p.minElevation = getTrailElevGMin();
        p.maxElevation = getTrailElevGMax();
        return p;
    }
}
