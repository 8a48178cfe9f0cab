/*
 * Describes how dates are written: the order of day, month and year, the separator between them,
 * and whether day and month are zero-padded. It turns these settings into pattern strings in the
 * d, M and yyyy letter style of Java date formatters, either without the year or with it.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;

import eu.branevex.peakfinder.R;

public class DateFormatSettings {

    /**
     * With the defaults (unpadded, empty separator, DMY order), toString yields "dMyyyy".
     */
    private DateOrder dateOrder = DateOrder.DMY;

    private String separator = "";

    private boolean padded = false;

    public DateFormatSettings() { }

    public DateFormatSettings(DateOrder dateOrder, String separator, boolean padded) {
        this.dateOrder = dateOrder;
        this.separator = separator;
        this.padded = padded;
    }

    public String getSeparator() {
        return separator;
    }

    public DateOrder getDateOrder() {
        return dateOrder;
    }

    public boolean isPadded() {
        return padded;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public void setPadded(boolean padded) {
        this.padded = padded;
    }

    public void setDateOrder(DateOrder dateOrder) {
        this.dateOrder = dateOrder;
    }

    // pattern without the year for the known orders
    public String buildPattern() {
        // For DMY with separator "." and padding this returns "dd.MM". MDY and YMD both put the
        // month first, so YMD with "-" and no padding gives "M-d". A null order falls through to
        // the full day, month, year string built just below.
        String DD = padded ? "dd" : "d";
        String MM = padded ? "MM" : "M";
        String YYYY = "yyyy";

        String format = DD + separator + MM + separator + YYYY;

        if (dateOrder == DateOrder.DMY) {
            format = DD + separator + MM;
        } else if (dateOrder == DateOrder.MDY) {
            format = MM + separator + DD;
        } else if (dateOrder == DateOrder.YMD) {
            format = MM + separator + DD;
        }

        return format;
    }

    /**
     * Full pattern with the four-digit year; for example, YMD with "/" and padding gives
     * "yyyy/MM/dd".
     */
    public String toString() {

        String DD = padded ? "dd" : "d";
        String MM = padded ? "MM" : "M";
        String YYYY = "yyyy";

        String format = DD + separator + MM + separator + YYYY;

        if (dateOrder == DateOrder.DMY) {
            format = DD + separator + MM + separator + YYYY;
        } else if (dateOrder == DateOrder.MDY) {
            format = MM + separator + DD + separator + YYYY;
        } else if (dateOrder == DateOrder.YMD) {
            format = YYYY + separator + MM + separator + DD;
        }

        return format;
    }

    public enum DateOrder {

        DMY,
        MDY,
        YMD;

        /**
         * Looks the constant up by its declaration position: 0 is DMY, 1 is MDY and 2 is YMD, and
         * any other value returns null.
         */
        public static DateOrder fromOrdinal(int val) {

            for (DateOrder dateOrder : DateOrder.values()) {

                if (dateOrder.ordinal() == val) {
                    return dateOrder;
                }
            }

            return null;
        }

        /**
         * Matching ignores case and surrounding spaces, so " mdy " finds MDY; null or an unknown
         * name returns null.
         */
        public static DateOrder fromName(String val) {

            if (val != null) {

                String lookup = val.trim().toLowerCase();
                for (DateOrder dateOrder : DateOrder.values()) {

                    if (dateOrder.name().trim().toLowerCase().equals(lookup)) {
                        return dateOrder;
                    }
                }
            }

            return null;
        }

        public static DateOrder fromNameOrDefault(String val, DateOrder def) {

            DateOrder dateOrder = fromName(val);

            if (dateOrder == null)
                return def;

            return dateOrder;
        }

        /**
         * Returns the localized label from string resources. Each constant has its own branch, so
         * the empty starting value is never returned.
         */
        public String getDisplayName(Context context) {
            String displayName = "";

            if (DateOrder.this == DMY) {
                displayName = context.getString(R.string.date_format_type_DMY);
            } else if (DateOrder.this == MDY) {
                displayName = context.getString(R.string.date_format_type_MDY);
            } else if (DateOrder.this == YMD) {
                displayName = context.getString(R.string.date_format_type_YMD);
            }

            return displayName;
        }
    }
}
