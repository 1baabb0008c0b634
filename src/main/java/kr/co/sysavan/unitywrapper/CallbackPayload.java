/*
 * Carries an identifier and a JSON string value from native code to a Unity game object. The typed
 * constructors turn a result object or a string list into JSON with Gson, through the convertJson
 * overload that matches the argument. Each Send method then serializes the whole payload again and
 * delivers it with UnitySendMessage to the same game object, but to a different receiving method.
 * Because value is already JSON, it arrives as an escaped string field inside the outer object.
 */
package kr.co.sysavan.unitywrapper;

import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts;

public class CallbackPayload {
    /**
     * Name of the scene object that Unity looks up. Every Send method targets it, and the
     * constants below name the method called on it.
     */
    private static final String UNITY_GAME_OBJECT = "PinkfongID";
    private static final String UNITY_FUNCTION_NAME = "OnPIDCallback";
    private static final String UNITY_FUNCTION_NAME_NEWPID = "OnAndroidPIDCallback";
    private static final String UNITY_FUNCTION_NAME_BooleanResult = "OnBooleanResultCallback";
    private static final String UNITY_FUNCTION_NAME_OwnedItem = "OnMembershipCallback";
    private static final String UNITY_FUNCTION_NAME_OwnedItem_Error ="OnMembershipCallbackError";
    private static final String UNITY_FUNCTION_NAME_PurchaseSync ="OnPurchaseSyncCallback";
    private static final String UNITY_FUNCTION_NAME_StatusResult ="OnStatusResult";
    private static final String LOGTAG = "CallbackPayload";
    /**
     * Only these two instance fields are serialized; Gson skips the static constants.
     */
    private String identifier;
    private String value;

    public CallbackPayload(String identifier, String value) {
        this.identifier = identifier;
        this.value = value;
    }

    public CallbackPayload(String identifier, BooleanResultCallback callback) {
        // Overload resolution uses the argument's compile-time type, so each typed constructor
        // reaches the convertJson that takes that type.
        this(identifier, convertJson(callback));
    }

    public CallbackPayload(String identifier, PinkfongID.LoginResult login) {
        this(identifier, convertJson(login));
    }

    public CallbackPayload(String identifier, StatusResultCallback callback) {
        this(identifier, convertJson(callback));
    }

    public CallbackPayload(String identifier, List<String> callback) {
        this(identifier, convertJson(callback));
    }

    public CallbackPayload(String identifier, IAPReceipts callback) {
        this(identifier, convertJson(callback));
    }

    public CallbackPayload(String identifier, ErrorResultCallback callback) {
        this(identifier, convertJson(callback));
    }

    private static String convertJson(IAPReceipts iap) {
        Log.d(LOGTAG, "convertJson is called "+iap);
        // Gson writes a null source as the text null, so a null result still yields a value
        // string.
        Gson gson = new Gson();
        return gson.toJson(iap);
    }

    private static String convertJson(PinkfongID.LoginResult iap) {
        Log.d(LOGTAG, "convertJson is called "+iap);
        Gson gson = new Gson();
        return gson.toJson(iap);
    }

    private static String convertJson(BooleanResultCallback callback) {
        Log.d(LOGTAG, "convertJson is called "+callback);
        Gson gson = new Gson();
        return gson.toJson(callback);
    }

    private static String convertJson(StatusResultCallback callback) {
        Log.d(LOGTAG, "convertJson is called "+callback);
        Gson gson = new Gson();
        return gson.toJson(callback);
    }

    private static String convertJson(ErrorResultCallback callback) {
        Gson gson = new Gson();
        return gson.toJson(callback);
    }

    private static String convertJson(List<String> callback) {
        Gson gson = new Gson();
        return gson.toJson(callback);
    }


    /**
     * Leaves both fields null. Gson omits null fields by default, so sending this payload produces
     * an empty JSON object.
     */
    public CallbackPayload() {
    }

    public void SendMessage() {
        Gson gson = new Gson();
        // For identifier abc and value {"ok":true}, the payload is an object whose value field
        // holds that text as a quoted string with its inner quotes escaped.
        String payload = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME, payload);
    }

    public void SendMessageForNewPID() {
        Gson gson = new Gson();
        String payload = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_NEWPID, payload);
    }

    public void SendKidslockMessage() {
        Log.d(LOGTAG, "SendKidslockMessage : ");
        Gson gson = new Gson();
        String payload = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_BooleanResult, payload);
    }

    public void SendOwnedItemMessage() {
        Log.d(LOGTAG, "SendOwnedItemMessage : ");
        Gson gson = new Gson();
        String payload = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_OwnedItem, payload);
    }

    public void SendOwnedItemErrorMessage() {
        Log.d(LOGTAG, "SendOwnedItemErrorMessage");
        Gson gson = new Gson();
        String payload = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_OwnedItem_Error, payload);
    }

    public void SendPurchaseSyncMessage() {
        Log.d(LOGTAG, "SendOwnedItemMessage : ");
        // Sends the fixed text Sync instead of the serialized payload, so identifier and value are
        // not delivered.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_PurchaseSync, "Sync");
    }

    public void SendStatusResultMessage() {
        Log.d(LOGTAG, "SendStatusResultMessage : ");
        Gson gson = new Gson();
        String payload = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_StatusResult, payload);
    }
}
