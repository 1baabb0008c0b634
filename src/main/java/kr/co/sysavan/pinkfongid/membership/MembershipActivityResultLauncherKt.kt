/*
 * Activity extension that creates the membership page launcher and registers it immediately.
 */
@file:JvmName("MembershipActivityResultLauncherKt")

package kr.co.sysavan.pinkfongid.membership

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.registerMembershipPageActivityResult(callback: ()->Unit): MembershipActivityResultLauncher.MembershipPage{
    val launcher = MembershipActivityResultLauncher.MembershipPage(activityResultRegistry, callback)
    // Call this during activity setup, before the activity is started.
    launcher.onCreate(this)
    return launcher
}
