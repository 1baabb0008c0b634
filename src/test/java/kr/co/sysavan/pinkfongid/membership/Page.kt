package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import java.time.Duration
import kr.co.sysavan.host.idleUntil
import org.robolectric.Shadows.shadowOf

/** The product cards the membership page shows, each as its title and price. */
fun Activity.cards(): List<Pair<String, String>> {
    // Frames are drawn as the clock moves
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    // Walks the whole window tree and keeps only product cards, in tree order.
    return views(window.decorView).filter { it.id == R.id.product_item_card }
        .map { it.findViewById<TextView>(R.id.item_title).text.toString() to it.findViewById<TextView>(R.id.item_price).text.toString() }
}

/** The card whose title is [title]. */
fun Activity.card(title: String): View = views(window.decorView)
    .first { it.id == R.id.product_item_card && it.findViewById<TextView>(R.id.item_title).text == title }

/**
 * Depth first, each view before its children, so the result follows the view tree's order.
 */
private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())


/** The view with [id] that the user can see. */
fun Activity.shown(id: Int): View = views(window.decorView).first { it.id == id && it.isShown }

/** On the QA page: asks for the access token and goes back at once; gives what the app crashed on, if it did. */
fun AppCompatActivity.leaveQaPageBeforeItsToken(): Throwable? {
    var crash: Throwable? = null
    // Replaces the process-wide handler so a crash on any thread is recorded here rather than
    // ending the run.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
    findViewById<View>(R.id.access_token).performClick()
    // Leaves the page before the token request can answer, so the reply arrives after the page is
    // gone.
    supportFragmentManager.popBackStackImmediate()
    // The condition never holds, so this idles for the whole limit, giving a late reply time to
    // crash the app.
    idleUntil(3) { false }
    return crash
}
