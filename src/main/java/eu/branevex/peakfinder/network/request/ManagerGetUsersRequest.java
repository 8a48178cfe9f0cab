/*
 * Builds a MANAGER_USERS_GET call from a set of filters plus paging and optional user options, and
 * delivers the result as a UserProfile array. Parameters are collected into one Params and handed
 * to initParams after the super call.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.request.BaseRequest;

public class ManagerGetUsersRequest extends BaseRequest<UserProfile[]> {

    /**
     * Sends MANAGER_USERS_GET with optional filters. Here limit comes before offset in the
     * arguments, the reverse of GetUnverifiedUsersRequest.
     */
    public ManagerGetUsersRequest(Context context, String name, String countryIsoId, boolean hasSummitMembership, boolean hasFriends, boolean hasEagleEyeLocation, boolean isVerified, int limit, int offset, UserOptions options, Callback<UserProfile[]> callback) {
        super(context, Action.MANAGER_USERS_GET, null, callback);

        Params params = new Params();
        // name and countryIsoId are added only when non-null, so a null leaves that key out of the
        // request.
        if (name != null) {
            params.put("name", name);
        }
        if (countryIsoId != null) {
            params.put("country_iso_id", countryIsoId);
        }
        // The four flags are always added, so false is sent rather than omitted. They use two
        // encodings: has_summit_membership and has_eagle_eye_location go through putBoolean, while
        // has_friends and is_verified become "1" or "0". For example, hasFriends true and
        // isVerified false give "1" and "0".
        params.putBoolean("has_summit_membership", hasSummitMembership);
        params.put("has_friends", hasFriends ? "1" : "0");
        params.putBoolean("has_eagle_eye_location", hasEagleEyeLocation);
        params.put("is_verified", isVerified ? "1" : "0");
        // Paging values are sent as decimal strings, the same as in GetLogsRequest.
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));

        if (options != null) {
            // Sent as serialized JSON text, whereas GetUnverifiedUsersRequest puts the same
            // options key as a JSON object.
            params.put("options", options.toJson().toString());
        }

        initParams(context, params);
    }
}
