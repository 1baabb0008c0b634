/*
 * Reports membership failures to Unity under the caller's identifier. The callback methods wrap an
 * error code in an ErrorResultCallback and send it through CallbackPayload on the owned-item error
 * channel. For the empty case they send an empty list on the owned-item channel instead.
 */
package kr.co.sysavan.unitywrapper;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.Result;

public class ErrorManager {
    private static String LOGTAG = "ErrorManager";

    public static void sendErrorCase(String  id , Result.Error error){
        Log.d(LOGTAG, "sendErrorCase tostring " + error.toString());
        Log.d(LOGTAG, "sendErrorCase geterror " + error.getError());
        Log.d(LOGTAG, "sendErrorCase getcode " + error.getError().getCode());

        List<OwnedItem> itemList = new ArrayList<OwnedItem>();

        itemList.add(new OwnedItem("null"
                , "null"
                , null, 0
                , 0L, 0L, 0L, 0
                , false, false, "null", "null", "null", null, 0L, false));

    }   
     
    public static void sendErrorCase(String id, String error) {
        List<OwnedItem> itemList = new ArrayList<OwnedItem>();

        itemList.add(new OwnedItem("null"
                , "null"
                , null, 0
                , 0L, 0L, 0L, 0
                , false, false, "null", "null", "null", null, 0L, false));
    }
    public static void sendEmptyCallback(String id){
        List<String> list = new ArrayList<String>();
        // An empty list serializes to [], so Unity receives an owned-item message that lists no
        // items.
        new CallbackPayload(id, list).SendOwnedItemMessage();
    }

    public static void sendErrorCallback(String id, Result.Error error){
        Log.d(LOGTAG,"errorCallbackTest");
        // The code is read from the error's nested error object, so both error and getError() must
        // be non-null.
        ErrorResultCallback errorResultCallback = ErrorResultCallback.result(error.getError().getCode());
        new CallbackPayload(id, errorResultCallback).SendOwnedItemErrorMessage();
    }

    public static void sendErrorCallback(String id, int errorCode){
        Log.d(LOGTAG,"errorCallbackTest");
        // Same delivery as the overload above, for callers that already hold a numeric code.
        ErrorResultCallback errorResultCallback = ErrorResultCallback.result(errorCode);
        new CallbackPayload(id, errorResultCallback).SendOwnedItemErrorMessage();
    }
}
