/*
 * Sends the LOGS_GET action for one named log and asks for a page of entries set by offset and
 * limit. User options are included when given, and the reply arrives as LogEntries.
 */
package eu.branevex.peakfinder.network.request;

import android.content.Context;

import eu.branevex.peakfinder.api.Action;
import eu.branevex.peakfinder.api.Params;
import eu.branevex.peakfinder.model.LogEntries;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.request.BaseRequest;

public class GetLogsRequest extends BaseRequest<LogEntries> {

    public GetLogsRequest(Context context,
                            String name,
                            int offset,
                            int limit,
                            UserOptions userOptions,
                            Callback<LogEntries> callback) {
        super(context, Action.LOGS_GET, null, callback);

        Params params = new Params();
        // name is added as given, with no null check, unlike the optional userOptions below.
        params.put("name", name);
        // Paging values are sent as decimal strings. For example, offset 40 and limit 20 become
        // "40" and "20".
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));

        if (userOptions != null) {
            // Goes under the key user_options as serialized JSON text, unlike the options key that
            // GetUnverifiedUsersRequest fills through putJsonObject.
            params.put("user_options", userOptions.toJson().toString());
        }

        initParams(context, params);
    }
}
