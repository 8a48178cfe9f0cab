// Part of the replacement for the app's own server (which cannot be had here). The weather service
// behind weather.getForecast cannot be had either: this is a plain stand-in for it that computes
// seasonal, altitude-aware values and real sun times, not a forecast.
package replacement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import static replacement.Store.put;

/**
 * The forecast JSON the app reads (WeatherResponse: location, current, forecast.forecastday with
 * day, astro and 24 hours). Temperatures follow latitude, season, hour and the elevation of the
 * nearest known peak or trail point; cloud and rain vary by place and day from a fixed hash;
 * sunrise and sunset are computed for the place.
 */
public class Forecast {

    static JSONObject forecast(Call c, double lat, double lon, int days) {
        double elevation = elevation(c.store, lat, lon);
        int offsetHours = (int) Math.round(lon / 15);
        // The zone is a whole-hour GMT offset taken from longitude, with no daylight saving, not
        // the place's named zone: at longitude 12.5, 12.5 / 15 rounds to 1, so tz_id is
        // "GMT+01:00", and the sun times use the same offset.
        TimeZone zone = TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", offsetHours));
        Calendar now = Calendar.getInstance(zone);
        // Region and country are always empty; the name is the nearest peak within 10 km, else the
        // coordinates to three decimals.
        JSONObject location = Store.obj("name", placeName(c.store, lat, lon), "region", "", "country", "", "lat", lat, "lon", lon,
                "tz_id", zone.getID(), "localtime_epoch", now.getTimeInMillis() / 1000, "localtime", format("yyyy-MM-dd HH:mm", now));
        JSONArray forecastDays = new JSONArray();
        JSONObject current = null;
        for (int d = 0; d < days; d++) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.DATE, d);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            double[] sun = sun(lat, lon, day.get(Calendar.DAY_OF_YEAR), offsetHours);
            JSONArray hours = new JSONArray();
            double min = 99, max = -99, sum = 0, rain = 0, snow = 0, wind = 0;
            for (int h = 0; h < 24; h++) {
                Calendar t = (Calendar) day.clone();
                t.set(Calendar.HOUR_OF_DAY, h);
                JSONObject hour = hour(lat, lon, elevation, t, sun, c.baseUrl.replaceFirst("^https?:", ""));
                hours.put(hour);
                min = Math.min(min, hour.optDouble("temp_c"));
                max = Math.max(max, hour.optDouble("temp_c"));
                sum += hour.optDouble("temp_c");
                wind = Math.max(wind, hour.optDouble("wind_kph"));
                rain += hour.optInt("will_it_rain") * hour.optDouble("precip_mm");
                snow += hour.optInt("will_it_snow") * hour.optDouble("precip_mm");
                if (d == 0 && h == now.get(Calendar.HOUR_OF_DAY)) current = hour;
            }
            JSONObject noon = hours.optJSONObject(12);
            JSONObject dayJson = Store.obj("maxtemp_c", round(max), "mintemp_c", round(min), "avgtemp_c", round(sum / 24),
                    "maxwind_kph", round(wind), "totalprecip_mm", round(rain + snow), "avgvis_km", noon.optDouble("vis_km"),
                    "avghumidity", noon.optInt("humidity"), "daily_will_it_rain", rain > 0 ? 1 : 0, "daily_chance_of_rain", rain > 0 ? "80" : "10",
                    "daily_will_it_snow", snow > 0 ? 1 : 0, "daily_chance_of_snow", snow > 0 ? "80" : "0",
                    "condition", noon.optJSONObject("condition"), "uv", noon.optDouble("uv"));
            double moon = moonAge(day) / 29.53;
            // Moonrise and moonset are only the sun times shifted by the moon's age as a fraction
            // of its cycle: an age of 7.38 days gives 0.25, so a 06:00 sunrise puts moonrise 6
            // hours later, at 12:00 PM.
            JSONObject astro = Store.obj("sunrise", clock(sun[0]), "sunset", clock(sun[1]),
                    "moonrise", clock((sun[0] + moon * 24) % 24), "moonset", clock((sun[1] + moon * 24) % 24),
                    "moon_phase", moonPhase(moon), "moon_illumination", String.valueOf(Math.round(50 * (1 - Math.cos(2 * Math.PI * moon)))));
            forecastDays.put(Store.obj("date", format("yyyy-MM-dd", day), "date_epoch", day.getTimeInMillis() / 1000,
                    "day", dayJson, "astro", astro, "hour", hours));
        }
        JSONObject cur = new JSONObject();
        for (String k : new String[]{"temp_c", "is_day", "condition", "wind_kph", "wind_degree", "wind_dir", "pressure_mb", "precip_mm",
                "humidity", "cloud", "feelslike_c", "vis_km", "uv", "gust_kph"})
            put(cur, k, current.opt(k));
        put(cur, "last_updated_epoch", current.optLong("time_epoch"));
        put(cur, "last_updated", current.optString("time"));
        return Store.obj("location", location, "current", cur, "forecast", Store.obj("forecastday", forecastDays));
    }

    private static JSONObject hour(double lat, double lon, double elevation, Calendar t, double[] sun, String iconBase) {
        int doy = t.get(Calendar.DAY_OF_YEAR), h = t.get(Calendar.HOUR_OF_DAY);
        double season = Math.cos(2 * Math.PI * (doy - 201) / 365.0) * Math.signum(lat);
        // At latitude 46 on day 201 at 15:00 and 2000 m, season is 1, so 27 - 18.4 + 11.5 - 13 + 4
        // gives 11.1 °C; each 1000 m of elevation lowers it by 6.5 °C.
        double temp = 27 - 0.4 * Math.abs(lat) + 0.25 * Math.abs(lat) * season - 0.0065 * elevation
                + 4 * Math.cos(2 * Math.PI * (h - 15) / 24.0);
        long seed = Math.round(lat * 10) * 7919 + Math.round(lon * 10) * 104729 + t.get(Calendar.YEAR) * 400L + doy;
        int cloud = (int) (Math.abs((seed * 2654435761L + h / 6 * 40503L) % 101));
        boolean day = h + 0.5 > sun[0] && h + 0.5 < sun[1];
        double precip = cloud > 75 ? round((cloud - 75) / 10.0) : 0;
        // Only five conditions come out: clear below 25 % cloud, partly cloudy below 55, cloudy up
        // to 75, and above that light snow under 1 °C, else light rain.
        int code = cloud < 25 ? 1000 : cloud < 55 ? 1003 : cloud <= 75 ? 1006 : temp < 1 ? 1213 : 1183;
        String text = code == 1000 ? (day ? "Sunny" : "Clear") : code == 1003 ? "Partly cloudy" : code == 1006 ? "Cloudy" : code == 1213 ? "Light snow" : "Light rain";
        double wind = round(5 + (seed % 17) + elevation / 200);
        int degree = (int) ((seed * 31) % 360);
        String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        String icon = iconBase + "/weather/64x64/" + (day ? "day" : "night") + "/" + code + ".png";
        JSONObject o = Store.obj("time_epoch", t.getTimeInMillis() / 1000, "time", format("yyyy-MM-dd HH:mm", t), "temp_c", round(temp),
                "is_day", day ? 1 : 0, "condition", Store.obj("text", text, "icon", icon, "code", code), "wind_kph", wind,
                "wind_degree", degree, "wind_dir", dirs[((degree + 22) % 360) / 45], "pressure_mb", round(1013 * Math.exp(-elevation / 8400)),
                "precip_mm", precip, "humidity", 40 + cloud / 2, "cloud", cloud, "feelslike_c", round(temp - wind / 10),
                "windchill_c", round(temp - wind / 10), "heatindex_c", round(temp), "dewpoint_c", round(temp - (100 - 40 - cloud / 2.0) / 5),
                "will_it_rain", precip > 0 && temp >= 1 ? 1 : 0, "chance_of_rain", precip > 0 && temp >= 1 ? "80" : "10",
                "will_it_snow", precip > 0 && temp < 1 ? 1 : 0, "chance_of_snow", precip > 0 && temp < 1 ? "80" : "0",
                "vis_km", cloud > 75 ? 5.0 : 10.0, "gust_kph", round(wind * 1.5), "uv", day ? round((100 - cloud) / 15.0) : 0.0);
        return o;
    }

    /** Sunrise and sunset in local hours (NOAA approximation). */
    static double[] sun(double lat, double lon, int doy, int offsetHours) {
        double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (doy + 10) / 365.0));
        double b = 2 * Math.PI * (doy - 81) / 364.0;
        double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double cosH = (Math.sin(Math.toRadians(-0.83)) - Math.sin(Math.toRadians(lat)) * Math.sin(decl))
                / (Math.cos(Math.toRadians(lat)) * Math.cos(decl));
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
        double noon = 12 - lon / 15 - eot / 60 + offsetHours;
        return new double[]{noon - halfDay, noon + halfDay};
    }

    /** Days since the last new moon. */
    static double moonAge(Calendar day) {
        double days = (day.getTimeInMillis() - 947182440000L) / 86400000.0; // new moon of 2000-01-06 18:14 UTC
        return ((days % 29.53) + 29.53) % 29.53;
    }

    static String moonPhase(double f) {
        String[] names = {"New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent"};
        return names[(int) Math.round(f * 8) % 8];
    }

    /** The elevation of the nearest peak or trail point within 5 km, else 300 m. */
    static double elevation(Store s, double lat, double lon) {
        double best = 5000, ele = 300;
        for (JSONObject p : s.peaks.values()) {
            double d = Geo.distance(lat, lon, p.optDouble("lat"), p.optDouble("lon"));
            if (d < best) { best = d; ele = p.optDouble("ele"); }
        }
        for (JSONObject t : s.trails.values()) {
            JSONArray path = t.optJSONArray("path");
            for (int i = 0; i < path.length(); i++) {
                double d = Geo.distance(lat, lon, path.optJSONArray(i).optDouble(0), path.optJSONArray(i).optDouble(1));
                if (d < best) { best = d; ele = path.optJSONArray(i).optDouble(2, ele); }
            }
        }
        return ele;
    }

    static String placeName(Store s, double lat, double lon) {
        String name = String.format(Locale.US, "%.3f, %.3f", lat, lon);
        double best = 10000;
        for (JSONObject p : s.peaks.values()) {
            double d = Geo.distance(lat, lon, p.optDouble("lat"), p.optDouble("lon"));
            if (d < best) { best = d; name = p.optString("name"); }
        }
        return name;
    }

    private static String clock(double hours) {
        int minutes = (int) Math.round(((hours % 24) + 24) % 24 * 60);
        int h = minutes / 60 % 24, m = minutes % 60;
        return String.format(Locale.US, "%02d:%02d %s", h % 12 == 0 ? 12 : h % 12, m, h < 12 ? "AM" : "PM");
    }

    private static String format(String pattern, Calendar c) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }

    private static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
