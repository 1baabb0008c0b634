package kr.co.sysavan.unitywrapper;

/**
 * A result sent to Unity in a CallbackPayload's value, as Gson writes it.
 */
public class ErrorResultCallback {
    /** The error code (a membership State code). */
    private final int errorCode;

    private ErrorResultCallback(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Gson writes the field name as the JSON key; renaming it changes what Unity reads.
     */
    public static ErrorResultCallback result(int errorCode) {
        return new ErrorResultCallback(errorCode);
    }
}
