/*
 * Static entry points that forward calls to the ID and membership SDKs and report each outcome
 * through CallbackPayload or ErrorManager, tagged with the identifier the caller passed in. Flows
 * that show an SDK screen (login, signup, profile, membership, more apps) go through
 * PIDWrapperActivity, which reports the result later. Token, user-info, logout, sync, kids-lock
 * and logout-popup calls report from SDK callbacks directly. setupSDK initializes SSCore and then
 * MembershipManager with a Config chosen by market code. The only mutable state is the isTest flag
 * that checkTestCallback toggles.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.util.Log;

import java.util.List;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.membership.Config;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams;
import kr.co.sysavan.pinkfongid.membership_google.Security;
import kr.co.sysavan.sscore.SSCore;

public class PIDWrapper {
    /**
     * A public key must be longer than this to be used, so an empty key skips MembershipManager
     * initialization.
     */
    private static final int MINIMUM_STRING_LENGTH = 0;
    /**
     * Only this value selects the Google branch in setupSDK, and every other market code takes the
     * Amazon branch.
     */
    private static final int MARKET_GOOGLE = 0;

    private static final String LOGTAG = "Memberhip_UNITY_WRAPPER";
    /**
     * Starts false, so the first checkTestCallback call sends the error callback.
     */
    private static boolean isTest;


    public static void init() {
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] init is called ");
    }

    /**
     * Returns right away; the login result arrives later from PIDWrapperActivity.onActivityResult
     * under the same identifier.
     */
    public static void login(final Activity activity, final String identifier) {
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] login is called ");
        PIDWrapperActivity.startActivityForLogin(activity, identifier);
    }

    public static void signup(final Activity activity, final String identifier) {
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] signup is called ");
        PIDWrapperActivity.startActivityForSignup(activity, identifier);
    }

    public static void logout(final Activity activity, final String identifier) {
        // The completion callback carries no outcome, so the payload is always built as a success
        // with both other fields null.
        activity.runOnUiThread(() -> PinkfongID.getInstance(activity).logoutAsync(true, () -> {
            Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] Logout called from sdk");
            new CallbackPayload(identifier, new PinkfongID.LoginResult(true,null,null)).SendMessage();
        }));
    }

    public static void profile(final Activity activity, final String identifier) {
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] profile is called ");
        PIDWrapperActivity.startActivityForProfile(activity, identifier);
    }

    public static void fetchUserInfo(final Activity activity, final String identifier) {
        PinkfongID.getInstance(activity).fetchUserInfoAsync(result -> {
            Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] onFetchUserInfoAsyncComplete ?" + result.getRawJson());
            // Only the success flag is forwarded, and the raw JSON is just logged.
            new CallbackPayload(identifier, new PinkfongID.LoginResult(result.isSuccess(),null,null)).SendMessage();
        });
    }

    public static void performActionWithFreshTokens(final Activity activity, final String identifier, boolean isForce) {
        PinkfongID.getInstance(activity).fetchAccessTokenAsync(isForce, null, new PinkfongID.FetchAccessTokenAsyncCallback() {
            @Override
            public void onFetchAccessTokenAsyncComplete(final PinkfongID.FetchAccessTokenResult result) {
                // Only the outcome is logged, never the token.
                Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] onFetchAccessTokenAsyncComplete ?" + result.isSuccess());
                // The token goes in the third LoginResult slot and is passed on whatever
                // getAccessToken returns, including on failure.
                new CallbackPayload(identifier, new PinkfongID.LoginResult(result.isSuccess(),null,result.getAccessToken())).SendMessage();
            }
        });
    }

    public static void setupSDK(final Activity activity, String pPublicEncodingKey, int market, long retryCheckPeriod, boolean isAutoPaymentSync, String appCmsID, boolean forceLandscape) {
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] setupSDK enable amzon" + market);
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER]setupSDK publicEncodingKey" + pPublicEncodingKey);
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] setupSDK isTestMode" + isAutoPaymentSync);
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] setupSDK forceLandsacpe" + forceLandscape);
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] setupSDK appcmsID" + appCmsID);

        // Runs on the calling thread before the UI-thread post, so SSCore is initialized even when
        // the market setup below logs an error.
        SSCore.INSTANCE.initialize(activity.getApplication(), appCmsID);

        activity.runOnUiThread(() -> {
            // For example, market 0 goes to setupForGoogleMarket, while market 1 builds an Amazon
            // config that passes isAutoPaymentSync to both the market and the server settings.
            if( market == MARKET_GOOGLE) {
                Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] Google Market ");
                setupForGoogleMarket(activity, pPublicEncodingKey, appCmsID, forceLandscape, isAutoPaymentSync);
            } else {

                Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] amazon Market ");
                // This branch needs no public key, unlike the Google branch, and its server
                // settings match those in setupOrientation.
                Config config = Config.newBuilder()
                        .setMarket(new Config.Market.Amazon(isAutoPaymentSync))
                        .setServer(new Config.Server.Interactive(isAutoPaymentSync, 10_000L, 1))
                        .build();
                MembershipManager.init(activity.getApplicationContext(), config);
            }
        });
    }

    private static void setupForGoogleMarket(Activity activity, String pPublicEncodingKey, String appCmsID, boolean forceLandscape, boolean isAutoPaymentSync) {
        // An empty key (length 0) skips Config creation and init, and only appCmsID is logged.
        if(pPublicEncodingKey.length() > MINIMUM_STRING_LENGTH) {
            Config config = setupOrientation(forceLandscape, isAutoPaymentSync);
            // The key is stored in the static field before MembershipManager.init runs.
            Security.BASE_64_ENCODED_PUBLIC_KEY = pPublicEncodingKey;

            if ( config != null) {

               // Init failures are caught and only logged, so no callback reports them.
               try {
                   MembershipManager.init( activity.getBaseContext(), config);
               } catch (Exception e) {
                   Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] setupSDK init Error " + e.getMessage());
               }

           }
        } else {
            Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] setupSDK init Error " + appCmsID);
        }
    }

    /**
     * forceLandscape true builds the Google config without setScreenVertical; false adds
     * setScreenVertical, with the market and server settings otherwise the same.
     */
    private static Config setupOrientation(boolean forceLandscape, boolean isAutoPaymentSync) {
        if (forceLandscape) {
            return Config.newBuilder()
                    .setMarket(Config.Market.Google.INSTANCE)
                    .setServer(new Config.Server.Interactive(isAutoPaymentSync, 10_000L, 1))
                    .build();
        } else {
            return Config.newBuilder()
                    .setMarket(Config.Market.Google.INSTANCE)
                    .setServer(new Config.Server.Interactive(isAutoPaymentSync, 10_000L, 1))
                    .setScreenVertical()
                    .build();
        }
    }

    // Callback debug function: alternates between an error and an empty callback.
    public static void checkTestCallback( Activity activity,String identifier) {
        // Example: first call sets the flag to true and sends error 200; the second resets it to
        // false and sends the empty callback, and so on alternately.
        if( !isTest) {
            isTest = true;
            ErrorManager.sendErrorCallback(identifier, 200);
        } else {
            isTest = false;
            ErrorManager.sendEmptyCallback(identifier);
        }
    }

    public static void startMembershipPage(final Activity activity) {
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] startMembershipPage");

        // The result of this screen comes back through SendPurchaseSyncMessage, which carries no
        // identifier.
        activity.runOnUiThread(() -> PIDWrapperActivity.startActivityForMembership(activity,"Hello") );
    }

    public static void getVSKUS( Activity activity, final String identifier) {

        // An empty owned list sends the empty callback instead of an owned-item message.
        if(MembershipManager.getOwnedVSKUs().size() > 0) {
            new CallbackPayload(identifier, MembershipManager.getOwnedVSKUs()).SendOwnedItemMessage();
        } else {
            Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] Result.Success but No OwnedItems");
            ErrorManager.sendEmptyCallback(identifier);
        }
    }

    public static void syncSDK( Activity activity, final String identifier) {
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] syncSDK is called");

        // Success with items sends an owned-item message, and success with none sends the empty
        // callback. Result.Error sends an error callback, and any other result is only logged.
        MembershipManager.sync(
                new SyncParams.Builder().setCallback(
                        result -> {
                            if (result instanceof Result.Success) {
                                Log.d(LOGTAG ,"Result.Success");

                                // The unchecked cast assumes the success data is a list of
                                // strings.
                                Result.Success<? extends List<String>> resultSuccess = (Result.Success<? extends List<String>>) result;
                                if(resultSuccess.getData().size() > 0) {
                                    new CallbackPayload(identifier, resultSuccess.getData()).SendOwnedItemMessage();
                                } else {
                                    Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] Result.Success but No OwnedItems");
                                    ErrorManager.sendEmptyCallback(identifier);
                                }
                            } else {
                                Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] Result.Failure");
                                if (result instanceof Result.Error) {
                                    ErrorManager.sendErrorCallback(identifier, (Result.Error) result);
                                }
                            }
                            // The lambda must return a value, so it returns null.
                            return null;
                        }
                ).build()
        );
    }


    public static void showKidsLock(final Activity activity, final String identifier) {
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] showKidsLock");
        activity.runOnUiThread(() -> {
            // The first lambda reports success with a true result; the second only logs, so a
            // failed lock sends no callback.
            MembershipManager.showKidsLock(activity,
                    () -> {
                        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] Success");
                        BooleanResultCallback result = BooleanResultCallback.result(true);
                        new CallbackPayload(identifier, result).SendKidslockMessage();
                        return null;
                    },
                    () -> {
                        Log.d(LOGTAG ,"False");
                        return null;
                    }
            );
        });
    }

    public static void showLogoutConfirmPopupIfNeed(final Activity activity, final String identifier) {

        activity.runOnUiThread(() -> {
            MembershipManager.showLogoutConfirmPopupIfNeed(activity, status -> {
                // The status from the SDK is wrapped as is and sent under the caller's identifier.
                StatusResultCallback result = StatusResultCallback.result(status);
                new CallbackPayload(identifier, result).SendStatusResultMessage();
                return null;
            });
        });

    }

    public static void moveMoreApps(final Activity activity) {
        Log.d(LOGTAG ,"[Memberhip_UNITY_WRAPPER] moveMoreApps");

        // Posted to the UI thread; this screen's activity closes itself through the more-apps
        // completion callback.
        activity.runOnUiThread(() -> PIDWrapperActivity.startActivityForMoreApps(activity, "Hello"));
    }
}
