package kr.co.sysavan.unitywrapper;

/**
 * A result sent to Unity in a CallbackPayload's value, as Gson writes it.
 */
public class StatusResultCallback {
    /** The status code of the step (a LogoutResult value). */
    private final int status;

    private StatusResultCallback(int status) {
        this.status = status;
    }

    /**
     * Gson writes the field name as the JSON key; renaming it changes what Unity reads.
     */
    public static StatusResultCallback result(int status) {
        return new StatusResultCallback(status);
    }
}
