/*
 * Checked exception whose only content is the message given to its constructor.
 */
package app.model;

public class FilterException extends Exception {

    public FilterException(String error) {
        super(error);
    }
}
