package eu.branevex.peakfinder.model;

import android.graphics.Bitmap;

import app.location.BitmapUtils;
import app.location.DateUtils2;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Wyszukuje odpowiednich konwerterów
 */
public class ConverterFinder {
    /**
     * Zwróć metodę obsługującą konwersję dwóch typów
     */
    public static Method findConverter(Class<?> from, Class<?> to) {
        // Only public static one-argument methods of this class are candidates; findConverter
        // itself takes two parameters, so it never matches.
        ArrayList<Method> possibleMethods = new ArrayList<>();
        for (Method method : ConverterFinder.class.getMethods()) {
            int m = method.getModifiers();
            if (Modifier.isPrivate(m)) {
                continue;
            }

            if (!Modifier.isStatic(m)) {
                continue;
            }

            Class retType = method.getReturnType();

            Class<?>[] parTyp = method.getParameterTypes();
            if (parTyp.length == 1) {
                // An exact match on both parameter and return type returns at once; assignable
                // ones are only collected.
                if (parTyp[0] == from && retType == to) {
                    // doskonale
                    return method;
                } else if (parTyp[0].isAssignableFrom(from) && to.isAssignableFrom(retType)) {
                    // możliwe
                    possibleMethods.add(method);
                }
            }
        }

        // Otherwise the first compatible method wins. getMethods has no fixed order, so with
        // several candidates the pick is unspecified. Primitives and their wrappers do not match
        // each other.
        if (possibleMethods.size() > 0) {
            return possibleMethods.get(0);
        }

        return null;
    }

    /**
     * Date fields are written as "yyyy-MM-dd HH:mm:ss", the text DateUtils2.parseDate reads back.
     */
    public static String calendarToString(Calendar calendar) {
        return DateUtils2.toDefaultString(calendar);
    }

    /**
     * Date results such as user.getSummit, as "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". Unparseable
     * text gives null.
     */
    public static Calendar stringToCalendar(String text) {
        return DateUtils2.parseDate(text);
    }

    /**
     * Pictures such as getResizedPicture come as Base64 text.
     */
    public static Bitmap stringToBitmap(String base64) {
        return BitmapUtils.decodeBase64Bitmap(base64);
    }

    /**
     * Pictures in toJson (profile, peak) are written as Base64 text, which their JSON constructors
     * decode again.
     */
    public static String bitmapToString(Bitmap bitmap) {
        return BitmapUtils.toBase64(bitmap);
    }

    /**
     * Login types are written as their code (e.g. "FB"), which LoginType.fromValue reads back.
     */
    public static String loginTypeToString(LoginType type) {
        return type.code;
    }

    /**
     * Record types are written as their server text (e.g. "ascent-plan"), which
     * Record.RecordType.fromString reads back.
     */
    public static String recordTypeToString(Record.RecordType type) {
        return type.value;
    }

    /**
     * Privacy is written as its server text (e.g. "public"), which Privacy.fromString reads back.
     */
    public static String privacyToString(Privacy privacy) {
        return privacy.value;
    }

}
