/*
 * Sends the MANAGER_USERS_GET_UNVERIFIED action for one page of users and delivers the reply as a
 * UserProfile array. Paging is set by limit and offset, and user options are added when present.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.request.BaseRequest;

public class GetUnverifiedUsersRequest extends BaseRequest<UserProfile[]> {

    public GetUnverifiedUsersRequest(Context context,
                             int offset,
                             int limit,
                             UserOptions userOptions,
                             Callback<UserProfile[]> callback) {
        super(context, Action.MANAGER_USERS_GET_UNVERIFIED, null, callback);

        Params params = new Params();
        // Both paging values go through putInt, while GetLogsRequest sends them as strings. Here
        // limit is added before offset.
        params.putInt("limit", limit);
        params.putInt("offset", offset);

        // When userOptions is null, the options key is left out entirely rather than sent empty.
        if (userOptions != null) {
            params.putJsonObject("options", userOptions.toJson());
        }

        initParams(context, params);
    }
}
