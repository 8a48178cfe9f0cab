/*
 * Shows one record fetched from the server by id. On create it reads the id from an intent extra
 * or a link's "id" query parameter, checks connectivity, and submits a GetRecordRequest on the
 * shared executor. The result callback fills the title, privacy badge, photo gallery, user row,
 * description, verification mark, likes and a short comment preview, and stores the record. The
 * stored record then drives the options menu, whose items open the track map, the edit screen or a
 * remove confirmation. Edit and remove both end the screen with a RESULT_OK intent built by
 * RecordResult, which callers using RecordContract read back as id, record and updated/removed
 * flags.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.location.IconDrawables;
import app.location.FileCleaner;
import app.location.ViewHelper;

import com.sollanex.layout.InfoBlock;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetRecordRequest;
import eu.branevex.peakfinder.request.RemoveRecordRequest;
import eu.branevex.peakfinder.binding.ActivityRecordBinding;
import eu.branevex.peakfinder.layout.CommentMinimizedView;
import eu.branevex.peakfinder.model.Photo;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Privacy;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.RecordComment;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view is reached through the binding created in onCreate, so the other methods and
 * listeners assume onCreate has already run.
 */
public class RecordActivity extends PFActivity {

    private ActivityRecordBinding binding;

    /**
     * Registered in onCreate and launched from the Edit menu item; its callback closes this screen
     * when the edit screen returns a result.
     */
    private ActivityResultLauncher<AddRecordActivity.IntentArgs> addRecordLauncher;

    /**
     * Pending remove request; when the user confirms removal again, the previous task is cancelled
     * before a new one is submitted, so at most one is kept.
     */
    private Future<?> removeTask;
    /**
     * Pending load request, cancelled in onDestroy.
     */
    private Future<?> loadTask;

    /**
     * Starts as defaults (recordId 0, no return options) and is replaced in onCreate by the values
     * read from the launching intent.
     */
    private RecordArgs args = new RecordArgs();

    /**
     * Null until the load callback runs; the menu checks for null, and the gallery listener reads
     * it when a photo is clicked.
     */
    private Record record;

    /**
     * Sets only the "id" extra, the same key RecordArgs reads, so an activity started this way has
     * no return options.
     */
    public static Intent createIntent(Context context, int id) {
        Intent intent = new Intent();
        intent.setClass(context, RecordActivity.class);
        intent.putExtra("id", id);
        return intent;
    }

    /**
     * The return options sent with the load are built from fixed values here and do not depend on
     * args.returnOptions, which only the remove request uses.
     */
    private void loadRecord() {
        UserOptions uo = new UserOptions(10000, -1, false);
        PictureSettings ps = new PictureSettings();
        PeakStats defaultRecordReturnOptions = new PeakStats(true, 3, 5, 20, 250000, uo, ps);
        loadTask = executor.submit(new GetRecordRequest(getApplicationContext(), args.recordId, defaultRecordReturnOptions, new BaseRequest.Callback<Record>() {
            @Override
            public Context getErrorContext(Response response) {
                // On a failed load the server message is shown and the screen closes, since there
                // is nothing to display.
                Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                finish();
                return null;
            }

            @Override
            public void onResult(Record n, Response response) {
                // The loaded record goes straight to showRecord, which stores it and fills the
                // views.
                showRecord(n);
            }
        }));
    }

    /**
     * Clears the gallery and comment containers before adding children, so calling it again does
     * not duplicate views; the record is stored first because the menu and gallery listener read
     * it.
     */
    private void showRecord(Record n) {
        record = n;
        binding.progressScreen.hide();

        setTitle(n.getType().getLabel(getApplicationContext()));

        // The privacy icon is hidden by default and shown only to a signed-in user who owns the
        // record or has the "record.view" admin scope; a record without privacy is drawn as
        // PUBLIC.
        binding.privacy.setVisibility(View.GONE);
        if (db.hasUserId() && (db.hasAdminScope("record.view") || db.userId == n.userId))
        {
            binding.privacy.setVisibility(View.VISIBLE);

            binding.privacy.setBackground(n.getPrivacyOr(Privacy.PUBLIC).getIconBackground(getApplicationContext()));
            binding.privacy.setColorFilter(n.getPrivacyOr(Privacy.PUBLIC).getIconColor(getApplicationContext()));
        }

        // Each photo becomes an ImageView tagged with its Photo, so galleryClickListener can find
        // which picture was tapped.
        binding.galleryBlock.removeAllViews();
        for (Photo p : n.getPictures()) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imageView.setImageBitmap(p.bitmap);

            imageView.setTag(p);
            imageView.setOnClickListener(galleryClickListener);
            binding.galleryBlock.addView(imageView);
        }

        // With no pictures the gallery is swapped for the info block; otherwise the reverse.
        if (n.getPictures().size() == 0)
        {
            binding.galleryBlock.setVisibility(View.GONE);
            binding.noPicturesInfoBlock.setVisibility(View.VISIBLE);
        }
        else
        {
            binding.galleryBlock.setVisibility(View.VISIBLE);
            binding.noPicturesInfoBlock.setVisibility(View.GONE);
        }

        {
            binding.userRow.setUser(n.getUser());

            {
                binding.userRow.getDescriptionView().setVisibility(View.VISIBLE);
                // The user row's secondary line shows the record's begin–end dates as a formatted
                // range.
                binding.userRow.getDescriptionView().setText(
                        DisplayUtils.DurationFormatter.formatRange(
                                n.getDateBegin(),
                                n.getDateEnd(),
                                MainActivity.dateFormat,
                                MainActivity.dayMonthFormat
                        )
                );
            }
        }

        {
            binding.recordTitle.setText(n.getPeakNamesText(getApplicationContext()));
            // The previous listener is cleared first; the title is only made clickable when there
            // is exactly one peak date with a peak, e.g. a record with two peaks stays
            // unclickable. The peak id is kept in the tag and read back as an int.
            binding.recordTitle.setOnClickListener(null);
            if (n.getPeakDates().size() == 1 && n.getPeakDates().get(0).getPeak() != null) {
                binding.recordTitle.setTag(n.getPeakDates().get(0).getPeak().id);
                ViewHelper.applyClickEffect(binding.recordTitle);
                binding.recordTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = (int) v.getTag();
                        startActivity(PeakActivity.newIntent(RecordActivity.this, id));
                    }
                });
            }

            binding.recordDescription.setText(n.description);
            // A blank description such as "  " trims to length 0 and hides the view.
            if (n.description.trim().length() == 0) binding.recordDescription.setVisibility(View.GONE);

            binding.peaksSummitedAlongTheWayCont.setVisibility(View.GONE);
        }

        {
            if (n.verified) {
                binding.verified.setVisibility(View.VISIBLE);
            } else {
                binding.verified.setVisibility(View.GONE);
            }
        }

        {
            // Tapping the likes row opens the list of liking users only when there is at least one
            // like.
            binding.likesRow.bind(n, db);
            binding.likesRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (n.getLikes().size() == 0) return;
                    startActivity(
                            UsersListActivity.createIntent(
                                    getApplicationContext(),
                                    n.getLikes(),
                                    getString(R.string.Likes),
                                    binding.recordTitle.getText().toString()
                            )
                    );
                }
            });
        }

        // Trims the record's own comment list in place to its first two entries; with 5 comments,
        // indices 4, 3 and 2 are removed.
        while (n.getComments().size() > 2)
            n.getComments().remove(n.getComments().size() - 1);

        binding.commentsCont.removeAllViews();

        // The empty-state check uses commentsCount, the total, not the size of the trimmed list.
        if (n.commentsCount == 0)
        {
            InfoBlock noCommentsInfo = new InfoBlock(this, getString(R.string.No_comments));
            noCommentsInfo.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            binding.commentsCont.addView(noCommentsInfo);
        }
        else
        {
            for (RecordComment c : n.getComments())
            {
                CommentMinimizedView commentMinimizedView = new CommentMinimizedView(this);
                commentMinimizedView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                commentMinimizedView.setComment(c);
                // Inserting at index 0 puts each comment above the previous one, so the first
                // comment in the list ends up at the bottom.
                binding.commentsCont.addView(commentMinimizedView, 0);
            }

            // Comments not shown; e.g. commentsCount 7 with 2 shown gives "+5" followed by the
            // label, inserted at index 0 above the comments.
            int left = n.commentsCount - n.getComments().size();
            if (left > 0) {
                int padding = DisplayUtils.dpToPx(getApplicationContext(), 5.0);

                TextView left_tv = new TextView(this);
                LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textViewLayoutParams.gravity = Gravity.CENTER;
                left_tv.setLayoutParams(textViewLayoutParams);
                left_tv.setText("+" + left + " " + getString(R.string.cnt_comments));
                left_tv.setPadding(padding, padding, padding, padding);
                binding.commentsCont.addView(left_tv, 0);
            }
        }

        binding.comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(CommentsActivity.createIntent(RecordActivity.this, args.recordId));
            }
        });

        // Menu items depend on the loaded record, so the menu is rebuilt now that it is set.
        invalidateOptionsMenu();

        // A "comments" goTo extra opens the comments screen right away by clicking the comment
        // button; "map" currently does nothing.
        if (getIntent().hasExtra("goTo")) {
            String goTo = getIntent().getStringExtra("goTo");
            if (Objects.equals(goTo, "comments"))
                binding.comment.performClick();
            else if (Objects.equals(goTo, "map")) {
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves the same as the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must be inflated and set as content before any view is touched below.
        binding = ActivityRecordBinding.inflate(getLayoutInflater());
        View rootView = binding.getRoot();
        setContentView(rootView);

        Toolbar toolbar = binding.toolbar;
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The launcher is registered in onCreate, since registration has to happen before the
        // activity is started. A non-null result from the edit screen is passed back to this
        // activity's caller as an updated RecordResult, and this screen then closes.
        addRecordLauncher = registerForActivityResult(new AddRecordActivity.ResultContract(), new ActivityResultCallback<AddRecordActivity.Result>() {
            @Override
            public void onActivityResult(AddRecordActivity.Result n) {
                if (n != null) {
                    RecordResult recordResult = new RecordResult();
                    recordResult.recordId = args.recordId;
                    recordResult.record = n.getRecord();
                    recordResult.updated = true;

                    setResult(Activity.RESULT_OK, recordResult.toIntent(getApplicationContext()));
                    finish();
                }
            }
        });

        // The progress message stays until showRecord hides it.
        binding.progressScreen.showMessage(getString(R.string.Downloading_data));
        binding.verified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), RecordActivity.this.getString(R.string.Verified_record), Toast.LENGTH_SHORT).show();
            }
        });

        binding.galleryBlock.removeAllViews();

        binding.recordTitle.setText("");
        binding.recordDescription.setText("");

        // Replaces the default args with the id and return options carried by the launching
        // intent.
        args = new RecordArgs(getIntent());

        // Without a network connection the screen closes before any request is made; the return
        // skips loadRecord.
        if (!MainActivity.isNetworkAvailable(getApplicationContext()))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        loadRecord();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0, 1 and 2 match the branches in onOptionsItemSelected. The map item is added
        // only when the record has a track with at least one point, so it is always item 0 when
        // present.
        if (record != null && record.getTrack() != null && record.getTrack().getPointCount() > 0) {
            menu.add(0, 0, 0, getString(R.string.See_on_map));
            MenuItem seeOnMap = menu.getItem(0);
            Drawable ic = IconDrawables.createTintedIcon(getApplicationContext(), android.R.drawable.ic_dialog_map, Color.WHITE);
            seeOnMap.setIcon(ic);
            seeOnMap.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Edit is offered to the owner or the "record.edit" scope; size() - 1 picks the item just
        // added, since the map item may or may not precede it.
        if (record != null && (db.userId == record.userId || db.hasAdminScope("record.edit"))) {
            menu.add(0, 1, 0, getString(R.string.Edit));
            MenuItem edit = menu.getItem(menu.size() - 1);
            Drawable ic = IconDrawables.createTintedIcon(getApplicationContext(), R.drawable.edit_ico, Color.WHITE);
            edit.setIcon(ic);
            edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // Remove is offered to the owner or the "record.remove" scope, again taking the item just
        // added.
        if (record != null && ((db.userId == record.userId) ||
                db.hasAdminScope("record.remove"))) {
            menu.add(0, 2, 0, getString(R.string.to_Remove));

            MenuItem remove = menu.getItem(menu.size() - 1);

            Drawable ic = IconDrawables.createTintedIcon(getApplicationContext(), R.drawable.trash_ico, getResources().getColor(R.color.redDark));
            remove.setIcon(ic);
            remove.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // Returns true even before the record loads, when the menu is still empty.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) also tries to interrupt the load if it is still running.
        if (loadTask != null) loadTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button arrives here as android.R.id.home and is handled before the
        // numbered items.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == 0) {
            // See on map
            startActivity(RecordTrackPreviewActivity.createIntent(this, args.recordId));
        } else if (id == 1) {
            // Edit
            AddRecordActivity.IntentArgs addArgs = new AddRecordActivity.IntentArgs();
            // The edit screen gets only the id; its result is handled by the launcher callback
            // registered in onCreate.
            addArgs.id = args.recordId;
            addRecordLauncher.launch(addArgs);
        } else if (id == 2) {
            // Remove
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = builder
                    .setTitle(R.string.Remove_record)
                    .setMessage(R.string.Do_you_really_want_to_remove_this_record)
                    .setPositiveButton(R.string.to_Remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Any earlier remove request is cancelled so only the newest one is
                            // kept.
                            if (removeTask != null)
                                removeTask.cancel(true);

                            // args.returnOptions is null unless the caller passed a
                            // "returnOptions" extra, as RecordArgs.toIntent does.
                            removeTask = executor.submit(new RemoveRecordRequest(getApplicationContext(), args.recordId, args.returnOptions, new BaseRequest.Callback<Record.PlanRecord>() {
                                @Override
                                public Context getErrorContext(Response response) {
                                    // Errors are reported with the application context, and the
                                    // screen stays open.
                                    return getApplicationContext();
                                }

                                @Override
                                public void onResult(Record.PlanRecord plan, Response response) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.Record_removed), Toast.LENGTH_SHORT).show();
                                    RecordResult result = new RecordResult();
                                    // The result carries the id and data from the server's
                                    // returned PlanRecord, flagged as removed, so the caller can
                                    // drop it from its list.
                                    result.recordId = plan.id;
                                    result.record = plan;
                                    result.removed = true;

                                    setResult(Activity.RESULT_OK, result.toIntent(getApplicationContext()));
                                    finish();
                                }
                            }));
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();

            // getButton is called after show(), since the dialog's buttons exist only once it is
            // shown; the null check guards the colour change.
            Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) positive.setTextColor(getResources().getColor(R.color.redDark));

        }

        return true;
    }

    /**
     * Carries the record id and optional return options into this screen, from either a link or
     * intent extras.
     */
    public static class RecordArgs {
        public int recordId = 0;
        public PeakStats returnOptions = null;

        public RecordArgs() {

        }

        public RecordArgs(Intent intent) {
            if (intent != null)
            {
                // A data URI takes precedence: only its "id" query parameter is read, the extras
                // are ignored and returnOptions stays null. A non-numeric id makes
                // Integer.parseInt throw.
                Uri uri = intent.getData();

                if (uri != null) {
                    String idStringParam = uri.getQueryParameter("id");

                    if (idStringParam != null) {
                        recordId = Integer.parseInt(idStringParam);
                    }
                } else {
                    // Without a URI, a missing "id" extra leaves the id at 0.
                    recordId = intent.getIntExtra("id", 0);

                    String returnOptionsStr = intent.getStringExtra("returnOptions");
                    if (returnOptionsStr != null)
                    {
                        try {
                            // Malformed JSON is logged and leaves returnOptions null.
                            returnOptions = new PeakStats(new JSONObject(returnOptionsStr));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Writes the same extras the extras branch reads; e.g. recordId 5 with options gives
         * "id"=5 and "returnOptions" holding the options' JSON text.
         */
        public Intent toIntent(Context context) {
            Intent i = new Intent(context, RecordActivity.class);
            i.putExtra("id", recordId);

            if (returnOptions != null)
                i.putExtra("returnOptions", returnOptions.toJson().toString());

            return i;
        }
    }

    /**
     * Lets callers launch this screen with RecordArgs and receive a RecordResult.
     */
    public static class RecordContract extends ActivityResultContract<RecordArgs, RecordResult> {

        @Override
        public Intent createIntent(@NonNull Context context, RecordArgs n) {
            // Null args fall back to defaults, i.e. recordId 0.
            if (n == null) n = new RecordArgs();

            return n.toIntent(context);
        }

        @Override
        public RecordResult parseResult(int i, @Nullable Intent intent) {
            // Any code other than RESULT_OK, or a missing intent, yields null, so callers must
            // check for null, e.g. after the user just presses back.
            if (i != Activity.RESULT_OK || intent == null) return null;

            return new RecordResult(intent);
        }
    }

    /**
     * Result sent back to the caller; the record travels as a temporary JSON file whose path is
     * put in the intent, not as the record itself.
     */
    public static class RecordResult {
        private int recordId = 0;
        private Record record = null;
        private boolean updated = false;
        private boolean removed = false;

        public RecordResult() {

        }

        /**
         * Used only by RecordContract.parseResult to rebuild the result from the returned intent.
         */
        private RecordResult(Intent intent) {
            if (intent == null) return;

            String recordPath = intent.getStringExtra("filePath");
            // A missing extra keeps the default value.
            recordId = intent.getIntExtra("id", recordId);
            if (recordPath != null) {
                File recordFile = new File(recordPath);

                String recordStr = null;
                try {
                    // If reading or parsing the file fails, the error is logged and record stays
                    // null, while the id and flags are still read.
                    recordStr = FileCleaner.readText(recordFile);

                    if (recordStr != null) {
                        record = new Record(new JSONObject(recordStr));
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }

            updated = intent.getBooleanExtra("updated", updated);
            removed = intent.getBooleanExtra("removed", removed);
        }

        public int getRecordId() {
            return recordId;
        }

        /**
         * The inverse of the private constructor: "id", an optional "filePath", "updated" and
         * "removed".
         */
        public Intent toIntent(Context context) {
            Intent i = new Intent();
            i.putExtra("id", recordId);

            if (record != null) {
                try {
                    // If writing the temp file fails, no "filePath" is added and the receiver gets
                    // a null record.
                    File tmp = FileStorage.TempFiles.writeTempText(context, record.toJson().toString(), ".json");
                    i.putExtra("filePath", tmp.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            i.putExtra("updated", updated);

            i.putExtra("removed", removed);
            return i;
        }

        public Record getRecord() {
            return record;
        }

        public boolean isRemoved() {
            return removed;
        }

        public boolean isUpdated() {
            return updated;
        }
    }

    /**
     * Expects the clicked view's tag to hold an Intent and starts it from the view's own context.
     */
    public static View.OnClickListener openIntentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = (Intent) view.getTag();

            view.getContext().startActivity(intent);
        }
    };

    /**
     * Opens the full-screen gallery at the tapped photo, passing all of the record's picture
     * paths.
     */
    private View.OnClickListener galleryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views without a Photo tag are ignored.
            if (view.getTag() instanceof Photo)
            {
                Photo p = (Photo) view.getTag();

                view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));

                // The peak names text is passed to the gallery as its first argument.
                String dir = record.getPeakNamesText(getApplicationContext());
                int position = -1;
                ArrayList<String> links = new ArrayList<>();

                // Collects every picture's full path and finds the tapped one by equals; tapping
                // the third of four gives position 2. If several are equal the last match wins,
                // and with no match the position stays -1.
                for (int i = 0; i < record.getPictures().size(); i ++) {
                    Photo pi = record.getPictures().get(i);
                    if (Objects.equals(p, pi))
                        position = i;

                    links.add(pi.getFullPath());
                }

                Intent intent = GalleryActivity.galleryIntent(
                        RecordActivity.this,
                        dir,
                        links,
                        position,
                        0
                );
                startActivity(intent);
            }
        }
    };
}
