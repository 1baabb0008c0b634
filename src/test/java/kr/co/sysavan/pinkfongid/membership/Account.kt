package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.signInThroughBrowser
import stubs.SignInServer

/** The user signs in to the app, through the browser, after the app's init. */
fun signIn(activity: Activity, user: SignInServer.User = SignInServer.User(42, "kid@example.com")) {
    SiblingApps.signSelf()
    PinkfongID.login(activity, 1)
    // check throws IllegalStateException if sign-in did not succeed, failing the calling test
    // before its own steps run.
    check(signInThroughBrowser(activity, Store.signIn, user).second.isSuccess)
}
