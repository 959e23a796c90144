/*
 * Checked exception holding an integer code, a message and an optional payload; getMessage returns
 * the stored message field, not the superclass one.
 */
package app.call.audio;

public class ApiException extends Exception {

    public int code;
    public String message;
    public Object payload;

    public ApiException(int code, String message, Object payload) {
        super(message);
        this.message = message;
        this.code = code;
        this.payload = payload;
    }

    /**
     * Wrapping an exception leaves code at 0 and payload null.
     */
    public ApiException(Exception e) {
        super(e);
        this.message = e.getMessage();
    }

    @Override
    public String getMessage() {
        return message;
    }
}
