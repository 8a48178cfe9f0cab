package app.location;

import java.util.List;

/**
 * String helpers: joining list items into one text and counting occurrences of a substring.
 */
public class StringListCodec {

    /**
     * The items' texts separated by separator, e.g. [a, b] and ", " give "a, b".
     */
    public static String join(List<?> items, String separator) {
        return join(items.toArray(), separator, null);
    }

    /**
     * The items' texts separated by separator. A null item is written as nullText, or left out
     * when nullText is null. A null array gives an empty text.
     */
    public static String join(Object[] items, String separator, String nullText) {
        StringBuilder sb = new StringBuilder();
        if (items == null) {
            return "";
        }
        boolean first = true;
        for (Object item : items) {
            String text = item != null ? String.valueOf(item) : nullText;
            if (text == null) {
                continue;
            }
            if (!first) {
                sb.append(separator);
            }
            sb.append(text);
            first = false;
        }
        return sb.toString();
    }

    /**
     * How many times part occurs in text, without overlaps. An empty part counts 0.
     */
    public static int countOccurrences(String text, String part, boolean ignoreCase) {
        if (text == null || part == null || part.isEmpty()) {
            return 0;
        }
        if (ignoreCase) {
            text = text.toLowerCase();
            part = part.toLowerCase();
        }
        int count = 0;
        int index = text.indexOf(part);
        while (index >= 0) {
            count++;
            index = text.indexOf(part, index + part.length());
        }
        return count;
    }
}
