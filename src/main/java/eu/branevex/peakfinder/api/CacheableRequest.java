package eu.branevex.peakfinder.api;

import android.content.Context;

import eu.branevex.peakfinder.session.FileStorage;

import java.io.File;
import java.io.IOException;

import app.json.JsonSerializable;

import org.json.JSONObject;

public abstract class CacheableRequest implements JsonSerializable {
    private JSONObject cachedJson = null;

    /**
     * Writes the JSON form of this request to a temporary file.
     *
     * @param context context used to create the file
     * @return reference to the file created in the temporary files directory
     * @throws IOException if the file cannot be written
     */
    public File getCacheFile(Context context) throws IOException {
        // The file content is taken from toJson() at call time, so later changes to this request
        // are not in a file already written.
        return FileStorage.TempFiles.writeTempText(context, toJson().toString(), ".json");
    }



}
