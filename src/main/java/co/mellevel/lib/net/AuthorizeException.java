package co.mellevel.lib.net;

/**
 * The backend refused this device.
 */
public class AuthorizeException extends Exception {

    public AuthorizeException(String message) {
        super(message);
    }
}
