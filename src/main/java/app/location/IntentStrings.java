/*
 * Passes strings through Intent extras. Strings of 500 × 1024 characters or more go into a temp
 * file, and that file's path travels under the key plus "FilePath". readStringExtra checks the
 * plain key first, then that path key.
 */
package app.location;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import eu.branevex.peakfinder.session.FileStorage;

public class IntentStrings {

    /** Null if the extra is missing or its temp file (for a long string) can't be read. */
    @Nullable
    public static String readStringExtra(Intent intent, String keyName){
        if (intent.hasExtra(keyName)) {
            return intent.getStringExtra(keyName);
        }else if (intent.hasExtra(keyName + "FilePath")) {
            String path = intent.getStringExtra(keyName + "FilePath");
            if (path != null){
                File temp_file = new File(path);
                try {
                    // After a successful read the file goes to FileCleaner.deleteFile, so the
                    // intent is meant to be read once; a read failure returns null.
                    String content = FileCleaner.readText(temp_file);
                    FileCleaner.deleteFile(temp_file);
                    return content;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return null;
    }

    /**
     * Put a String into an Intent.
     * Will only save large String to a temp file.
     */
    public static void putStringExtra(Context context, Intent intent, @Nullable String content, String keyName){
        // Null content puts no extra, so readStringExtra later returns null; if writing the temp
        // file fails, no extra is put either.
        if (content != null) {
            // The cutoff is 512000 characters; a string of exactly that length already goes to a
            // file.
            if (content.length() < 500 * 1024) {
                intent.putExtra(keyName, content);
            } else {
                try {
                    File temp_file = FileStorage.TempFiles.writeTempText(context, content, ".txt");
                    intent.putExtra(keyName + "FilePath", temp_file.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
