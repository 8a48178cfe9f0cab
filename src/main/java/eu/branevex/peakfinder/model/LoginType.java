/*
 * Lists the login methods, each tied to a short code string, and looks a method up from its code
 * without regard to case, falling back to a given default when nothing matches.
 */
package eu.branevex.peakfinder.model;

public enum LoginType {

    EMAIL ("EMAIL"),
    FACEBOOK ("FB");

    public String code = "";

    LoginType(String val) {
        code = val;
    }

    /**
     * Matches the code, not the constant name, so "fb" returns FACEBOOK but "facebook" returns
     * null.
     */
    public static LoginType fromValue(String val) {

        if (val != null) {

            String lookup = val.trim().toLowerCase();
            for (LoginType loginType : LoginType.values()) {

                if (loginType.code.trim().toLowerCase().equals(lookup)) {
                    return loginType;
                }
            }
        }

        return null;
    }

    public static LoginType fromValueOrDefault(String val, LoginType def) {

        LoginType lt = fromValue(val);

        if (lt == null)
            return def;

        return lt;
    }
}
