package kr.co.sysavan.unitywrapper;

/**
 * A result sent to Unity in a CallbackPayload's value, as Gson writes it.
 */
public class BooleanResultCallback {
    /** Whether the step passed (the kids lock). */
    private final boolean result;

    private BooleanResultCallback(boolean result) {
        this.result = result;
    }

    /**
     * Gson writes the field name as the JSON key; renaming it changes what Unity reads.
     */
    public static BooleanResultCallback result(boolean result) {
        return new BooleanResultCallback(result);
    }
}
