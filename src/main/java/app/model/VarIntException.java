package app.model;

/**
 * Throw this exception if we decounter forma errors in VarInt buffer
 */
public class VarIntException extends Exception {

    /**
     * Checked, so every decode caller must handle malformed or truncated input.
     */
    public VarIntException(String message) {
        super(message);
    }
}
