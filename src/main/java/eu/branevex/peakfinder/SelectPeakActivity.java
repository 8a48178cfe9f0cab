package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.location.FileCleaner;

import eu.branevex.peakfinder.dialogs.PeaksSearchDialog;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Peak2;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick one peak with the paged PeaksSearchDialog and returns it to the caller. The
 * peak travels back as a temporary JSON file whose path is in the "filePath" extra.
 */
public class SelectPeakActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PeaksSearchDialog searchDialog = new PeaksSearchDialog(this);
        searchDialog.setListener(new PeaksSearchDialog.PeakPickListener() {
            @Override
            public boolean onPeakSelected(Peak peak) {
                setResult(Activity.RESULT_OK, SelectPeakContract.createResultIntent(getApplicationContext(), peak));
                finish();
                return true;
            }

            @Override
            public void onCancelled() {
                finish();
            }
        });
        searchDialog.show();
    }

    /**
     * Takes no input and returns the picked peak, or null when cancelled or unreadable.
     */
    public static class SelectPeakContract extends ActivityResultContract<Void, Peak2> {

        /**
         * If writing the file fails, the intent has no "filePath" and parseResult returns null.
         */
        public static Intent createResultIntent(Context context, Peak2 peak) {
            Intent intent = new Intent();
            try {
                intent.putExtra("filePath", peak.getCacheFile(context).getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return intent;
        }

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Void input) {
            return new Intent(context, SelectPeakActivity.class);
        }

        @Override
        public Peak2 parseResult(int resultCode, @Nullable Intent intent) {
            if (resultCode != Activity.RESULT_OK || intent == null) {
                return null;
            }
            String filePath = intent.getStringExtra("filePath");
            if (filePath != null) {
                try {
                    String contents = FileCleaner.readText(new File(filePath));
                    if (contents != null) {
                        return new Peak(new JSONObject(contents));
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
