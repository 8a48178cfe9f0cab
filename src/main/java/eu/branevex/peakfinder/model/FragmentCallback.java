/*
 * Receives a fragment's result together with its request and result codes.
 */
package eu.branevex.peakfinder.model;

import androidx.fragment.app.Fragment;

public interface FragmentCallback {
    void onFragmentResult(Fragment fragment, int requestCode, int resultCode);
}
