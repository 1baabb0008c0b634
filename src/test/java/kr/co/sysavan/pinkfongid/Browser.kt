package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import kr.co.sysavan.host.idleUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.SignInServer

/**
 * The browser and the user on the test device: the sign-in activity that [caller] started opens
 * the sign-in page; [user] signs in there (or, with null, goes back without signing in) and the
 * browser hands the redirect back. The sign-in activity's result goes back to [caller]; returns
 * the page that was opened and that result.
 */
fun signInThroughBrowser(caller: Activity, server: SignInServer, user: SignInServer.User?): Pair<Uri, PinkfongID.LoginResult> {
    var started: Intent? = null
    idleUntil {
        // Drains started activities until the sign-in one. Others started meanwhile are dropped.
        started = generateSequence { shadowOf(caller).nextStartedActivity }.firstOrNull { it.component?.className == PIDManagementActivity::class.java.name }
        started != null
    }
    val pid = Robolectric.buildActivity(PIDManagementActivity::class.java, started!!).setup()
    val page = shadowOf(pid.get()).nextStartedActivity.data!!
    // Going to the browser pauses and stops the activity. The redirect comes back as a new intent,
    // and with no user it just resumes without one, as after going back.
    pid.pause().stop()
    if (user != null) pid.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(server.signIn(page.toString(), user))))
    pid.restart().start().resume()
    idleUntil { pid.get().isFinishing }
    val code = shadowOf(pid.get()).resultCode
    val data = shadowOf(pid.get()).resultIntent
    // Delivered as the result of the very intent the caller started, so the caller's result
    // callback fires.
    shadowOf(caller).receiveResult(started, code, data)
    return page to PinkfongID.LoginResult.fromOnActivityResult(code, data)
}
