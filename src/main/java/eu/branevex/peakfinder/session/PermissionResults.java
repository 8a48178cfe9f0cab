/*
 * Splits the permission names and grant codes from a permission request into granted and denied
 * lists; allPermissionsGranted checks only the denied list.
 */
package eu.branevex.peakfinder.session;

import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

public class PermissionResults {
    public ArrayList<String> grantedPermissions = new ArrayList<>();
    public ArrayList<String> deniedPermissions = new ArrayList<>();

    public PermissionResults(String[] permissions, int[] grantResults) {
        // Mismatched arrays are only logged, and both lists stay empty.
        if (permissions.length != grantResults.length) {
            Log.e(PermissionResults.class.getSimpleName(), "Permissions and results arrays not the same size");
            return;
        }
        grantedPermissions = new ArrayList<>();
        deniedPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // Codes other than granted or denied go into neither list.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                grantedPermissions.add(permissions[i]);
            else if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                deniedPermissions.add(permissions[i]);
        }
    }

    /**
     * Also returns true when no permissions were passed, since nothing is denied.
     */
    public boolean allPermissionsGranted() {
        return deniedPermissions.size() == 0;
    }
}
