/*
 * Offers three choices for a record kept offline: continue it with a new segment, discard it, or
 * upload it, and reports each one through SavedRecordListener. The SavedRecord is loaded from the
 * context in the constructor; when its track has points, a RecordView summarises it and opens a
 * map preview of its peaks and segments when tapped. Continue is gated in show(): it only calls
 * onRecordChosen and closes the dialog when the logged user has an id and an active summit
 * membership, and otherwise it shows a toast and stays open. Cancelability, title and button
 * access are fixed after construction.
 */
package eu.branevex.peakfinder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.location.ViewHelper;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.MapObjectsPreviewActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.RecordView;
import eu.branevex.peakfinder.model.MarkerIcon;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Track2;
import eu.branevex.peakfinder.model.TrackSegment;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.OfflineContent.SavedRecord;

import java.util.ArrayList;

public class SavedRecordDialog extends androidx.appcompat.app.AlertDialog {

    public interface SavedRecordListener {
        void onUpload();
        void onDiscard();
        void onRecordChosen(SavedRecord savedRecord);
        void onCancelled();
    }

    /**
     * Checked in show() and again on each Continue tap, so membership is evaluated at the moment
     * of the tap.
     */
    private LoggedUser user;
    private SavedRecord savedRecord;
    private SavedRecordListener listener;

    public SavedRecordDialog(@NonNull Context context, SavedRecordListener listener) {
        super(context);

        user = new LoggedUser(context);
        savedRecord = new SavedRecord(getContext());
        this.listener = listener;

        buildLayout();
    }

    private void buildLayout() {
        // super calls are required because this class's setCancelable and setOnCancelListener
        // ignore callers.
        super.setCancelable(true);
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reached through back press or an outside tap; button taps dismiss without
                // cancelling, so they do not come through here.
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });

        super.setTitle(getContext().getString(R.string.Saved_record));
        super.setMessage(getContext().getString(R.string.You_have_one_saved_record));

        // A placeholder so that the button exists; its handler is replaced in show().
        super.setButton(Dialog.BUTTON_POSITIVE, getContext().getString(R.string.Continue_with_a_new_segment), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Discard and Upload keep the default behaviour of closing the dialog after the listener
        // runs.
        super.setButton(Dialog.BUTTON_NEGATIVE, getContext().getString(R.string.Discard_and_start_new), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDiscard();
                }
            }
        });

        super.setButton(Dialog.BUTTON_NEUTRAL, getContext().getString(R.string.to_Upload), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onUpload();
                }
            }
        });

        // With no track, or one without points, the dialog shows only the message and the buttons.
        if (savedRecord.track != null && savedRecord.track.getPointCount() != 0) {
            final Record record = savedRecord.toPeakRecord();

            RecordView rv = new RecordView(getContext());
            rv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rv.setRecord(record);
            // Spacing around the view is given in pixels, converted from 22 dp at the sides, 5 dp
            // at the top and 10 dp at the bottom.
            setView(rv, DisplayUtils.dpToPx(getContext(), 22), DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 22), DisplayUtils.dpToPx(getContext(), 10));
            // The track is read twice: once for the total distance and once for the segment
            // count.
            rv.setDescription(Distance.of(record.getTrackOr(new Track2()).getTotalDistance()).format(getContext(), 1) + " (" + record.getTrackOr(new Track2()).size() + " " + getContext().getString(R.string.cnt_segments) + ") ");

            // getTrackOr in the line above supplies an empty Track2 when the record has no track,
            // so the summary text is still built.
            ViewHelper.applyClickEffect(rv);

            rv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lists are built fresh on each tap from the record captured above.
                    ArrayList<MapObjectsPreviewActivity.MarkerItem> markers = new ArrayList<MapObjectsPreviewActivity.MarkerItem>();
                    ArrayList<MapObjectsPreviewActivity.PolylineItem> polylines = new ArrayList<MapObjectsPreviewActivity.PolylineItem>();

                    for (PeakDate pd : record.getPeakDates()) {
                        // Peak dates without a peak get no marker.
                        if (pd.isInvalid()) {
                            continue;
                        }

                        MapObjectsPreviewActivity.MarkerItem mi = new MapObjectsPreviewActivity.MarkerItem();
                        mi.title = pd.getPeak().getDisplayName(getContext());
                        String text = pd.getPeak().getDisplayName(getContext());
                        // Undated peak dates get the name alone; whether a date exists is also
                        // passed to the icon.
                        if (pd.getDate() != null) {
                            text += " " + MainActivity.dateTimeFormat.format(pd.getDate().getTime());
                        }

                        MarkerIcon marker = new MarkerIcon(55, text, pd.getDate() != null);

                        mi.icon = marker.createBitmap(getContext());
                        mi.position = pd.getPeak().getLatLng();
                        // The anchor values come from the same icon that drew the bitmap.
                        mi.anchorX = marker.getAnchorX();
                        mi.anchorY = marker.getAnchorY();

                        markers.add(mi);
                    }

                    // Unlike the summary, this reads getTrack directly and adds no polylines when
                    // it is null; each segment becomes one polyline in the primary colour, 3 dp
                    // wide.
                    if (record.getTrack() != null) {
                        for (TrackSegment s : record.getTrack()) {
                            MapObjectsPreviewActivity.PolylineItem pi = new MapObjectsPreviewActivity.PolylineItem();
                            pi.color = getContext().getResources().getColor(R.color.colorPrimary);
                            pi.width = DisplayUtils.dpToPx(getContext(), 3);

                            pi.path = s.getLatLngs();
                            polylines.add(pi);
                        }
                    }

                    getContext().startActivity(MapObjectsPreviewActivity.createIntent(getContext(), markers, polylines, null));
                }
            });
        }
    }

    /**
     * Ignores callers, and still overrides Dialog's method despite the missing annotation.
     */
    public void setCancelable(boolean value) {

    }

    public void setOnCancelListener(OnCancelListener listener) {

    }

    @Override
    public void show() {
        // Buttons exist only after super.show(); super.getButton is used because this class's
        // getButton returns null.
        super.show();

        Button continueBtn = super.getButton(Dialog.BUTTON_POSITIVE);

        if (continueBtn != null) {
            // The colour reflects membership at the time the dialog is shown; the same check is
            // repeated on tap.
            if (user.hasUserId() && user.isSummitActive()) {
                continueBtn.setTextColor(getContext().getResources().getColor(R.color.colorSecondary));
            }
            else {
                continueBtn.setTextColor(getContext().getResources().getColor(R.color.grayDk));
            }

            continueBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (user.hasUserId() && user.isSummitActive()) {
                        if (listener != null) {
                            listener.onRecordChosen(savedRecord);
                        }

                        // The dialog closes only on the allowed path, since the replaced handler
                        // has no automatic dismissal.
                        dismiss();
                    }
                    else {
                        android.widget.Toast.makeText(getContext(), getContext().getString(R.string.Available_with_summit_membership), android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public Button getButton(int whichButton) {
        // Returns null so the gated Continue handler cannot be reached or replaced from outside.
        return null;
    }

    @Override
    public void setTitle(CharSequence title) {

    }

    @Override
    public void setTitle(int titleId) {

    }
}
