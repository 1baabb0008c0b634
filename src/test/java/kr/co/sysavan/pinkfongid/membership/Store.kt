package kr.co.sysavan.pinkfongid.membership

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.PlayStore
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership_google.Security
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSShared
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.MembershipServer
import stubs.SignInServer

/**
 * The servers of the membership tests, with the app's settings pointing at them, and the
 * Play products the stand-in's catalog sells. Call [start] from a test class's @BeforeClass.
 */
object Store {
    /**
     * The membership stub asks the sign-in stub which user a token belongs to, so the sign-in stub
     * is built first.
     */
    val signIn = SignInServer()
    val membership = MembershipServer(signIn::userOf)

    fun start() {
        // These settings live in the app's meta-data, so start must run before initApp; the
        // product server is the same stub.
        HostApplication.metaData.putString("pid.base_url", signIn.url)
        HostApplication.metaData.putString("membership.server_url", membership.url)
        HostApplication.metaData.putString("membership.product_server_url", membership.url)
    }

    /** The app as its developer sets it up: Play's key, then init, on the main thread. */
    fun initApp(server: Config.Server = Config.Server.Interactive(false)) {
        // Without this key, Security.verifyPurchase rejects every purchase.
        Security.BASE_64_ENCODED_PUBLIC_KEY = PlayStore.publicKey
        // The last argument is the price in micros: 4_990_000 is $4.99.
        PlayStore.list("membership.total.monthly", "subs", "$4.99", 4_990_000)
        PlayStore.list("membership.songs", "inapp", "$9.99", 9_990_000)
        MembershipManager.init(SSShared.appctx, Config.newBuilder().setServer(server).setMarket(Config.Market.Google).build())
    }

    /** Runs [call] and waits for the result it hands its callback. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        // Keeps the main looper running until the callback fires; callbacks posted to it would
        // never run otherwise.
        idleUntil { result != null }
        // If the callback hands over null, or never fires, this throws a NullPointerException.
        return result!!
    }

    /**
     * Casting throws if the result is an error, which fails the test; sorting removes any
     * dependence on order.
     */
    fun vskus(result: Result<List<String>>) = (result as Result.Success).data.sorted()

    /** The parent at the kids lock that is showing: answers its sum, rightly or not. */
    fun answerKidsLock(rightly: Boolean) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The lock shows its sum as "a × b": for "7 × 8" the answer typed is 56, or 57 when not
        // answering rightly.
        val (a, b) = Regex("(\\d+) × (\\d+)").find(dialog.findViewById<TextView>(android.R.id.message)!!.text)!!.destructured
        val answer = a.toInt() * b.toInt() + if (rightly) 0 else 1
        // The input box has no known id, so it is found by walking the dialog's views.
        editText(dialog.window!!.decorView)!!.setText("$answer")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the work the click posted to the main thread finish before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the first EditText in depth-first order, or null when there is none.
     */
    private fun editText(view: View): EditText? =
        view as? EditText ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::editText)
}
