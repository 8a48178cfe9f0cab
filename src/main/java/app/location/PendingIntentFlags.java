/*
 * Adds the mutability flag that API 31 (S) and later require, leaving flags unchanged on older
 * versions.
 */
package app.location;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlags {


    /**
     * Defaults to FLAG_IMMUTABLE.
     */
    public static int withFlags(int prevOldFlags){
        return applyMutability(false, prevOldFlags);
    }

    public static int applyMutability(boolean allowMutable, int prevOldFlags){
        int newFlags = prevOldFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            newFlags = newFlags | (allowMutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
        }
        return newFlags;
    }
}
