/*
 * Shows one login session from a JSON object as an icon, a name line and a description line. The
 * session type, upper-cased before comparison, picks the content. WEB shows a desktop icon with
 * the user agent and IP. APP shows a phone icon with maker, model and device fingerprint. Any
 * other type clears the icon. A missing field is caught and printed, leaving the earlier text in
 * place.
 */
package eu.branevex.peakfinder.manager.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

import java.util.Calendar;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionRowView extends FrameLayout {

    public ImageView icon;
    public TextView name;
    public TextView description;

    public SessionRowView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.manager_user_session_row, this, false);
        addView(view);
        icon = (ImageView) view.findViewById(R.id.type);
        name = (TextView) view.findViewById(R.id.name);
        description = (TextView) view.findViewById(R.id.description);
    }

    public void setSession(JSONObject session) {
        String expiryStr = MainActivity.isoDateTimeFormat.format(Calendar.getInstance().getTime());

        // With this empty default, a session without a type reaches the last branch, which only
        // clears the icon.
        String type = "";
        try {
            type = session.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            expiryStr = session.getString("expiry");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Objects.equals(type.toUpperCase(), "WEB")) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.desktop_pc_ico));

            // All four fields are read before any text is set, so a single missing field leaves
            // both the name and the description unchanged.
            try {
                String ip = session.getString("ip");
                String userAgent = session.getString("userAgent");
                int screenWidth = session.getInt("screenWidth");
                int screenHeight = session.getInt("screenHeight");

                name.setText(userAgent);
                description.setText(ip);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Objects.equals(type.toUpperCase(), "APP")) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.mobile_phone_ico));

            try {
                String deviceFingerprint = session.getString("deviceFingerprint");
                String deviceManufacturer = session.getString("deviceManufacturer");
                String deviceModel = session.getString("deviceModel");

                // Maker and model are joined with one space to form the name line.
                name.setText(deviceManufacturer + " " + deviceModel);
                description.setText(deviceFingerprint);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else {
            // The name and description are not touched here, so a reused row keeps its previous
            // texts.
            icon.setImageBitmap(null);
        }
    }
}
