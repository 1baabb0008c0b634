/*
 * Short-lived activity that starts one SDK screen, chosen by a request code in its launch intent,
 * then reports that screen's result and finishes. Static starters put the identifier and request
 * code into the intent. onCreate reads them back from the intent, or from saved state after
 * recreation. onResume launches the SDK screen once, guarded by started. onActivityResult sends
 * the result under the stored identifier and closes the activity.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;

public class PIDWrapperActivity extends AppCompatActivity {
    private static final String LOG = "PIDWrapperActivity";
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_REQUEST_CODE = "request_code";
    private static final String KEY_STARTED = "started";

    private static final int REQUEST_LOGIN = 100;
    private static final int REQUEST_SIGN_UP = 101;
    private static final int REQUEST_PROFILE = 102;
    private static final int REQUEST_MEMBERSHIP = 103;
    private static final int REQUEST_MOREAPPS = 104;


    private String identifier;
    /**
     * -1 matches no case, so an activity whose state was never loaded finishes in startPIDActivity
     * without a callback.
     */
    private int requestCode = -1;
    /**
     * Set once the screen is launched, so a later resume, or a recreation, does not launch it again.
     */
    private boolean started;


    public static void startActivityForLogin(Activity caller, String identifier) {
        startActivityWithIdentifier(caller, identifier, REQUEST_LOGIN);
    }

    public static void startActivityForSignup(Activity caller, String identifier) {
        startActivityWithIdentifier(caller, identifier, REQUEST_SIGN_UP);
    }

    public static void startActivityForProfile(Activity caller, String identifier) {
        startActivityWithIdentifier(caller, identifier, REQUEST_PROFILE);
    }

    public static void startActivityForMembership(Activity caller, String identifier) {
        startActivityWithIdentifier(caller, identifier, REQUEST_MEMBERSHIP);
    }


    public static void startActivityForMoreApps(Activity caller, String identifier) {
        Log.d(LOG, "startActivityForMoreApps");
        startActivityWithIdentifier(caller, identifier, REQUEST_MOREAPPS);
    }

    private static void startActivityWithIdentifier(Activity caller, String identifier, int requestCode) {
        Log.d(LOG, "startActivityWithIdentifier");
        // The intent targets this class through the application context, but starts from the
        // caller so it opens in the caller's task.
        Intent intent = new Intent(caller.getApplicationContext(), PIDWrapperActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(KEY_IDENTIFIER, identifier);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        caller.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved state wins, so its started flag keeps the SDK screen from
        // opening a second time.
        if (savedInstanceState == null) {
            extractState(getIntent().getExtras());
        } else {
            extractState(savedInstanceState);
        }
    }

    private void extractState(Bundle state) {
        // No extras means no identifier or request code, so the activity closes before onResume
        // can launch anything.
        if (state == null) {
            finish();
            return;
        }
        identifier = state.getString(KEY_IDENTIFIER);
        // A missing key yields 0, which matches no request code and leads to finish.
        requestCode = state.getInt(KEY_REQUEST_CODE);
        started = state.getBoolean(KEY_STARTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_IDENTIFIER, identifier);
        outState.putInt(KEY_REQUEST_CODE, requestCode);
        outState.putBoolean(KEY_STARTED, started);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the child screen, or from the background, resumes this screen again.
        if (!started) {
            started = true;
            startPIDActivity();
        }
    }

    private void startPIDActivity() {
        switch (requestCode) {
            case REQUEST_LOGIN:
                // The request code given to the SDK is the one onActivityResult checks to decide
                // how to report.
                runOnUiThread(() -> PinkfongID.getInstance(this).login(PIDWrapperActivity.this, REQUEST_LOGIN));
                break;

            case REQUEST_SIGN_UP:
                runOnUiThread(() -> PinkfongID.getInstance(this).signup(PIDWrapperActivity.this, REQUEST_SIGN_UP));
                break;

            case REQUEST_PROFILE:
                runOnUiThread(() -> PinkfongID.getInstance(this).showProfilePage(PIDWrapperActivity.this, REQUEST_PROFILE));
                break;

            case REQUEST_MOREAPPS:
                // This passes REQUEST_MEMBERSHIP rather than REQUEST_MOREAPPS, so a result
                // delivered for it is handled as the membership case. The completion callback
                // closes the activity.
                runOnUiThread(() -> MembershipManager.showMoreApps( PIDWrapperActivity.this, REQUEST_MEMBERSHIP, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        finish();
                        return null;
                    }
                }));
                break;


            case REQUEST_MEMBERSHIP:
                runOnUiThread(() -> MembershipManager.startMembershipPage(PIDWrapperActivity.this,new Bundle(), REQUEST_MEMBERSHIP));
                break;
            // An unknown code closes the activity without sending any callback.
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOGIN:
            case REQUEST_SIGN_UP:
            case REQUEST_PROFILE:
                // Login, signup and profile results are all parsed the same way from the result
                // code and intent data.
                PinkfongID.LoginResult result = PinkfongID.LoginResult.Companion.fromOnActivityResult(resultCode, data);
                new CallbackPayload(identifier, result).SendMessage();
                break;

            case REQUEST_MEMBERSHIP:
                Log.d(LOG, "OnActivityResult is called ");
                 // This payload is built without the stored identifier.
                 new CallbackPayload().SendPurchaseSyncMessage();
                break;

        }
        // Runs for every request code, including ones no case matches, so the activity never stays
        // open after a result.
        finish();
    }
}
