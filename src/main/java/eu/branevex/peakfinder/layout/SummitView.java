/*
 * Edits one peak entry in a summit list: it shows the peak's name and elevation with an icon, a
 * flag that toggles whether the peak was summited, date and time fields that open platform
 * pickers, and a remove button. The summit state lives in summitDate, where null means not
 * summited. The flag sets it to now or clears it, and the pickers change only its date part or its
 * time part. The optional InteractionListener can veto date and time edits. It receives a picked
 * value before summitDate is updated, so getSummitDate still returns the old value inside those
 * callbacks. updateViews redraws everything from peak, summitDate, darkTheme and the action flags,
 * while refreshDate and refreshTime update only the two text fields.
 */
package eu.branevex.peakfinder.layout;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.PeakSummitDateRowBinding;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.session.ElevationFormatter;

import java.util.Calendar;

public class SummitView extends FrameLayout {
    private PeakSummitDateRowBinding binding;
    /**
     * Starts true, and initViews applies it through setDarkTheme, which also performs the first
     * full redraw.
     */
    private boolean darkTheme = true;
    private InteractionListener interactionListener;
    private Peak peak = new Peak();
    private boolean removable = true;
    private Calendar summitDate = Calendar.getInstance();
    private boolean actionsVisible = true;
    private boolean compactMode = false;

    public SummitView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        binding = PeakSummitDateRowBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());

        binding.summitDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A listener returning false cancels the edit before any picker opens; with no
                // listener, edits are allowed.
                if (SummitView.this.interactionListener != null && !SummitView.this.interactionListener.allowDateEdit(SummitView.this)) {
                    return;
                }

                // A cleared date is replaced by the current moment, so the picker has a starting
                // day and the time fields read below exist.
                if (summitDate == null) {
                    setSummitDateTime(Calendar.getInstance());
                }
                // The picker opens on the held date; its month is zero-based like Calendar.MONTH,
                // so the values pass through unchanged.
                new DatePickerDialog(SummitView.this.getContext(), new DatePickerDialog.OnDateSetListener() {


                    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                        Calendar date = Calendar.getInstance();
                        // Constants 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so
                        // the new value takes the picked day and keeps the current time of day.
                        // Example: with 3 May 14:30 held, picking 7 June gives 7 June 14:30.
                        date.set(year, month, dayOfMonth, SummitView.this.summitDate.get(11), SummitView.this.summitDate.get(12), SummitView.this.summitDate.get(13));
                        date.set(14, SummitView.this.summitDate.get(14));
                        if (SummitView.this.interactionListener != null) {
                            SummitView.this.interactionListener.onDateChanged(SummitView.this, date);
                        }

                        // Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; copying them one by
                        // one updates the same Calendar object that getSummitDate returns.
                        SummitView.this.summitDate.set(1, date.get(1));
                        SummitView.this.summitDate.set(2, date.get(2));
                        SummitView.this.summitDate.set(5, date.get(5));
                        SummitView.this.refreshDate();
                    }
                }, SummitView.this.summitDate.get(1), SummitView.this.summitDate.get(2), SummitView.this.summitDate.get(5)).show();
            }
        });
        binding.summitTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (SummitView.this.interactionListener != null && !SummitView.this.interactionListener.allowTimeEdit(SummitView.this)) {
                    return;
                }

                if (summitDate == null) {
                    setSummitDateTime(Calendar.getInstance());
                }

                // Opens on the held hour and minute, and true selects the 24-hour clock.
                new TimePickerDialog(SummitView.this.getContext(), new TimePickerDialog.OnTimeSetListener() {


                    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                        Calendar time = Calendar.getInstance();
                        // Seconds and milliseconds are kept from the current value, while hour and
                        // minute come from the picker.
                        time.set(SummitView.this.summitDate.get(1), SummitView.this.summitDate.get(2), SummitView.this.summitDate.get(5), hourOfDay, minute, SummitView.this.summitDate.get(13));
                        time.set(14, SummitView.this.summitDate.get(14));
                        if (SummitView.this.interactionListener != null) {
                            SummitView.this.interactionListener.onTimeChanged(SummitView.this, time);
                        }

                        SummitView.this.summitDate.set(12, time.get(12));
                        SummitView.this.summitDate.set(11, time.get(11));
                        SummitView.this.refreshTime();
                    }
                }, SummitView.this.summitDate.get(11), SummitView.this.summitDate.get(12), true).show();
            }
        });

        binding.remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The view detaches itself from its parent first and then notifies the listener,
                // so onRemove sees it already removed.
                if (SummitView.this.getParent() instanceof ViewGroup) {
                    ((ViewGroup) SummitView.this.getParent()).removeView(SummitView.this);
                }

                if (SummitView.this.interactionListener != null) {
                    SummitView.this.interactionListener.onRemove(SummitView.this);
                }

            }
        });


        binding.summited.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Toggles the state: a held date is cleared, otherwise the current moment becomes
                // the summit time. The listener then receives the new state, and the view redraws
                // its icons and colors.
                setSummitDateTime(hasSummitDate() ? null : Calendar.getInstance());

                if (SummitView.this.interactionListener != null) {
                    SummitView.this.interactionListener.onSummitChanged(SummitView.this, hasSummitDate());
                }

                updateViews();

            }
        });

        setDarkTheme(darkTheme);
    }

    private void updateViews() {
        String name = "";
        // m is the elevation truncated to whole meters; with no peak, the row shows an empty name
        // and zero.
        int m = 0;
        if (peak != null) {
            name = peak.name;
            m = (int) peak.ele;
        }

        if (actionsVisible) {
            binding.summited.setVisibility(VISIBLE);
            binding.summitDate.setVisibility(VISIBLE);
            binding.summitTime.setVisibility(VISIBLE);
        } else {
            binding.summited.setVisibility(GONE);
            // In compact mode, hiding actions removes only the flag and leaves the date and time
            // visible as plain text.
            if(!compactMode) {
                binding.summitDate.setVisibility(GONE);
                binding.summitTime.setVisibility(GONE);
            }
        }

        if (hasSummitDate()) {
            binding.summited.setImageDrawable(getResources().getDrawable(R.drawable.flag_ico));
            binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.peak_ico_summited));
        } else {
            binding.summited.setImageDrawable(getResources().getDrawable(R.drawable.flag_ico_off));
            binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.peak_ico));
        }

        // Dark theme puts the accent color behind the icon and tints the icon blackLtr in app dark
        // mode or white otherwise; light theme leaves the tile transparent and tints the icon with
        // the accent instead.
        if (darkTheme == true) {
            binding.iconCont.setBackgroundColor(MainActivity.pickAccentColor(getContext(), this.hasSummitDate(), m));
            if (MainActivity.isDarkMode(getContext())) {
                binding.icon.setColorFilter(getResources().getColor(R.color.blackLtr));
            } else {
                binding.icon.setColorFilter(0xFFFFFFFF);
            }
        } else {
            binding.iconCont.setBackgroundColor(Color.TRANSPARENT);
            binding.icon.setColorFilter(MainActivity.pickAccentColor(this.getContext(), this.hasSummitDate(), m));
        }

        binding.name.setText(name);
        binding.elevation.setText(ElevationFormatter.fromMeters(m).format(getContext()));

        Calendar summitTime = this.getSummitDate();
        if (summitTime != null) {
            binding.summitDate.setText(MainActivity.dateFormat.format(summitTime.getTime()));
            binding.summitTime.setText(MainActivity.timeFormat.format(summitTime.getTime()));
        } else {
            binding.summitDate.setText("");
            binding.summitTime.setText("");
        }
    }

    public boolean hasSummitDate() {
        return summitDate != null;
    }

    public void setPeakDateTime(Peak peak, Calendar calendar) {
        this.peak = peak;
        setSummitDateTime(calendar);
        updateViews();
    }

    public InteractionListener getInteractionListener() {
        return this.interactionListener;
    }

    /**
     * Sets summits to 1 whenever a date exists but never sets it back, so clearing the date
     * later leaves the earlier value.
     */
    public Peak getPeak() {
        if (summitDate != null) {
            peak.summits = 1;
        }
        return peak;
    }

    public PeakDate getPeakDate() {
        return new PeakDate(peak, this.getSummitDate());
    }

    public Calendar getSummitDate() {
        return this.summitDate;
    }


    public void setActionsVisible(boolean visible, boolean compact) {
        this.actionsVisible = visible;
        this.compactMode = compact;
        this.updateViews();
    }

    public void refreshDate() {
        if (summitDate != null) {
            binding.summitDate.setText(MainActivity.dateFormat.format(summitDate.getTime()));
        } else {
            binding.summitDate.setText("");
        }
    }

    public void refreshTime() {
        if (summitDate != null) {
            binding.summitTime.setText(MainActivity.timeFormat.format(summitDate.getTime()));
        } else {
            binding.summitTime.setText("");
        }
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
        this.updateViews();
    }

    public void setInteractionListener(InteractionListener listener) {
        this.interactionListener = listener;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
        int visibility;
        // 0 and 8 are the values of View.VISIBLE and View.GONE.
        if (removable) {
            visibility = 0;
        } else {
            visibility = 8;
        }

        binding.remove.setVisibility(visibility);
    }

    /**
     * A null argument clears the date; when a date is held, only year, month and day are copied
     * into it and its time of day stays.
     */
    public void setSummitDate(Calendar newDate) {
        if (newDate == null) {
            summitDate = null;
        } else {
            // set date
            if (summitDate != null) {
                summitDate.set(Calendar.YEAR, newDate.get(Calendar.YEAR));
                summitDate.set(Calendar.MONTH, newDate.get(Calendar.MONTH));
                summitDate.set(Calendar.DAY_OF_MONTH, newDate.get(Calendar.DAY_OF_MONTH));
            }
        }
        refreshDate();
        refreshTime();
    }

    /**
     * Replaces the held Calendar by reference. Unlike setPeakDateTime, it refreshes only the two
     * text fields, so the flag and icon keep their earlier state.
     */
    public void setSummitDateTime(Calendar val) {
        summitDate = val;
        refreshDate();
        refreshTime();
    }

    /**
     * With no date held, a given time copies the whole instant into a new Calendar. With both
     * present, hour through millisecond are copied. A held date with a null time is reset to
     * midnight, and a null time with no date held changes nothing.
     */
    public void setSummitTime(Calendar newTime) {
        if (summitDate == null && newTime != null) {
            summitDate = Calendar.getInstance();
            summitDate.setTimeInMillis(newTime.getTimeInMillis());
        } else if (summitDate != null && newTime != null) {
            summitDate.set(Calendar.HOUR_OF_DAY, newTime.get(Calendar.HOUR_OF_DAY));
            summitDate.set(Calendar.MINUTE, newTime.get(Calendar.MINUTE));
            summitDate.set(Calendar.SECOND, newTime.get(Calendar.SECOND));
            summitDate.set(Calendar.MILLISECOND, newTime.get(Calendar.MILLISECOND));
        } else if (summitDate != null && newTime == null) {
            // set time to 0
            summitDate.set(Calendar.HOUR_OF_DAY, 0);
            summitDate.set(Calendar.MINUTE, 0);
            summitDate.set(Calendar.SECOND, 0);
            summitDate.set(Calendar.MILLISECOND, 0);
        }
        refreshDate();
        refreshTime();
    }

    /**
     * summitable false hides the flag and, since compact mode is off, the date and time fields
     * too.
     */
    public void setSummitable(boolean summitable) {
        setActionsVisible(summitable, false);
    }

    public interface InteractionListener {
        void onRemove(SummitView view);

        void onDateChanged(SummitView view, Calendar date);

        boolean allowTimeEdit(SummitView view);

        boolean allowDateEdit(SummitView view);

        void onSummitChanged(SummitView view, boolean summited);

        void onTimeChanged(SummitView view, Calendar time);
    }
}
