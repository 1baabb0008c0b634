package kr.co.sysavan.unitywrapper

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.unity3d.player.UnityPlayer
import kr.co.sysavan.host.idleUntil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The game's activity (Unity's player activity) on the test device. */
class GameActivity : AppCompatActivity()

/** The game's side: what reached its game object since the last call, as (method, payload). */
fun received(): List<Pair<String, String>> =
    UnityPlayer.messages.map { it[1] to it[2] }.also { UnityPlayer.messages.clear() }

/** Waits for the next message to the game. */
fun nextMessage(): Pair<String, String> {
    idleUntil { UnityPlayer.messages.isNotEmpty() }
    // single() fails the test on no message and also on more than one, so a call that unexpectedly
    // answers twice is caught here.
    return received().single()
}

/** The payload's value, as the game reads it. */
fun Pair<String, String>.value(): JSONObject = JSONObject(JSONObject(second).getString("value"))

/** The wrapper's trampoline that [game] just started, running. */
fun trampoline(game: Activity): ActivityController<PIDWrapperActivity> {
    // The peek leaves the intent queued; nextStartedActivity below takes it off, so the next call
    // waits for a newer start.
    idleUntil { shadowOf(game).peekNextStartedActivity() != null }
    return Robolectric.buildActivity(PIDWrapperActivity::class.java, shadowOf(game).nextStartedActivity).setup()
}
