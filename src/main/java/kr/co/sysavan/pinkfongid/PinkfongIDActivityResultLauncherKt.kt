/*
 * Extension helpers that build a Login or ShowProfile launcher from the activity's own registry
 * and call onCreate at once with the activity as owner, so launches work right away. AndroidX
 * makes registration throw if the activity has already reached STARTED.
 */
@file:JvmName("PinkfongIDActivityResultLauncherKt")

package kr.co.sysavan.pinkfongid

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.registerPinkfongIDLoginActivityResult(callback: (PinkfongID.LoginResult) -> Unit): PinkfongIDActivityResultLauncher.Login {
    val launcher =
        PinkfongIDActivityResultLauncher.Login(activityResultRegistry, callback)
    launcher.onCreate(this)
    return launcher
}

fun AppCompatActivity.registerPinkfongIDShowProfileActivityResult(callback: () -> Unit): PinkfongIDActivityResultLauncher.ShowProfile {
    val launcher =
        PinkfongIDActivityResultLauncher.ShowProfile(activityResultRegistry, callback)
    launcher.onCreate(this)
    return launcher
}
