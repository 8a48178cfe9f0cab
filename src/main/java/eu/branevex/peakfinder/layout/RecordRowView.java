/*
 * Renders a compact list row for a Record: an icon on a colored tile chosen by record type and
 * summit state, the peak names, the date range, the picture count, a track indicator and the
 * verified badge. initViews sets the icon tint from the theme. setRecord then overrides that tint
 * for treks and plans, while ascents keep the initial tint. recordType and recordId hold the last
 * bound record.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.RecordRowBinding;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Record.RecordType;
import eu.branevex.peakfinder.session.DisplayUtils;

public class RecordRowView extends FrameLayout {
    private RecordRowBinding binding;
    private RecordType recordType = null;
    private int recordId = 0;

    public RecordRowView(Context context) {
        super(context);
        this.initViews();
    }

    private void initViews() {
        binding = RecordRowBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());

        // In dark mode the icon is tinted with blackLt; otherwise it gets -1, which as an ARGB int
        // is opaque white.
        if (MainActivity.isDarkMode(getContext())) {
            binding.icon.setColorFilter(getResources().getColor(R.color.blackLt));
        } else {
            binding.icon.setColorFilter(-1);
        }

    }

    public void setRecord(Record record) {
        this.recordType = record.getType();
        this.recordId = record.id;
        binding.title.setText(record.getPeakNamesText(this.getContext()));
        if (this.recordType == RecordType.ASCENT) {
            // Summited when any summit date is set; the color follows the highest summited peak.
            binding.iconCont.setBackgroundColor(MainActivity.pickAccentColor(this.getContext(), !record.hasNoSummitDates(), record.getMaxElevation()));
            // With no peaks, the tile falls back to the unsummited color for elevation zero and
            // the plain peak icon, overriding the color just set.
            if ((record.getPeakIds().size() == 0)) {
                binding.iconCont.setBackgroundColor(MainActivity.pickAccentColor(this.getContext(), false, 0));
                binding.icon.setImageDrawable(MainActivity.loadDrawable(this.getContext(), R.drawable.peak_ico));
            }
            Drawable ascentIcon;
            // Several peaks show the multi-ascent icon; one peak (or none, which has no summit
            // dates) shows a single-peak icon chosen by summit state.
            if ((record.getPeakIds().size() > 1)) {
                ascentIcon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.multi_ascent_ico, (Resources.Theme) null);
                binding.icon.setImageDrawable(ascentIcon);
            } else if ((record.hasNoSummitDates())) {
                ascentIcon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.peak_ico, (Resources.Theme) null);
                binding.icon.setImageDrawable(ascentIcon);
            } else {
                ascentIcon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.peak_ico_summited, (Resources.Theme) null);
                binding.icon.setImageDrawable(ascentIcon);
            }
        } else if ((this.recordType == RecordType.TREK)) {
            Drawable trekIcon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.trek_shoe_ico, (Resources.Theme) null);
            binding.icon.setImageDrawable(trekIcon);
            // Light mode puts a white icon on a primary-colored tile; dark mode inverts this to a
            // blackLt icon on a white tile.
            if (!MainActivity.isDarkMode(this.getContext())) {
                binding.iconCont.setBackgroundColor(this.getResources().getColor(R.color.colorPrimary));
                binding.icon.setColorFilter(-1);
            } else {
                binding.iconCont.setBackgroundColor(-1);
                binding.icon.setColorFilter(this.getResources().getColor(R.color.blackLt));
            }
        } else if ((this.recordType == RecordType.ASCENT_PLAN) || (record.getType()) == RecordType.TREK_PLAN) {
            Drawable planIcon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.plan_ico, (Resources.Theme) null);
            binding.icon.setImageDrawable(planIcon);
            if ((!MainActivity.isDarkMode(this.getContext()))) {
                binding.iconCont.setBackgroundColor(this.getResources().getColor(R.color.colorPrimary));
                binding.icon.setColorFilter(-1);
            } else {
                binding.iconCont.setBackgroundColor(-1);
                binding.icon.setColorFilter(this.getResources().getColor(R.color.blackLt));
            }
        }

        // The date range text comes from the shared formatter, using the app-wide date patterns
        // held by MainActivity.
        binding.description.setText(DisplayUtils.DurationFormatter.formatRange(record.getDateBegin(), record.getDateEnd(), MainActivity.dateFormat, MainActivity.dayMonthFormat));
        // Concatenating with an empty string passes a String; TextView.setText with a bare int
        // would treat the value as a string resource id.
        binding.picturesCnt.setText("" + record.getPictureCount());
        // Zero pictures grey out both the icon and the count, and any picture turns both to the
        // accent color; SRC_IN tinting keeps the icon's shape.
        if ((record.getPictureCount() == 0)) {
            binding.picturesIco.setColorFilter(this.getResources().getColor(R.color.grayDk), PorterDuff.Mode.SRC_IN);
            binding.picturesCnt.setTextColor(this.getResources().getColor(R.color.grayDk));
        } else {
            binding.picturesIco.setColorFilter(this.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);
            binding.picturesCnt.setTextColor(this.getResources().getColor(R.color.accent));
        }

        int gpxColor;
        ImageView gpxIcon;
        // The GPX icon is greyed when the record has no track segments and accented when it has at
        // least one.
        if ((record.trackSegmentsCount == 0)) {
            gpxIcon = binding.hasGPX;
            gpxColor = this.getResources().getColor(R.color.grayDk);
        } else {
            gpxIcon = binding.hasGPX;
            gpxColor = this.getResources().getColor(R.color.accent);
        }

        gpxIcon.setColorFilter(gpxColor, PorterDuff.Mode.SRC_IN);
        if ((record.verified)) {
            binding.verified.setVisibility(VISIBLE);
        } else {
            binding.verified.setVisibility(GONE);
        }

    }
}
