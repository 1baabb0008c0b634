/*
 * Drives ProductCaseHandlerImpl.check with small product lists, puts each answer's status into a
 * dialog factory, then reads the dialog's message and presses its buttons. Each test builds
 * products through product(), asks check for an Answer, and sets the tapped product's
 * purchaseStatus from that answer. It then shows the dialog and, after the main looper is idled,
 * reads the latest AlertDialog. The callbacks given to the factories record which case a button
 * chose, so every step runs in the order show, idle, click, idle, assert.
 */
package kr.co.sysavan.pinkfongid.membership

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler.Answer
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductCaseHandlerImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the case handler answers for a tap on a product, and the dialog that answer opens. */
@RunWith(RobolectricTestRunner::class)
class MembershipDialogsTest {
    /**
     * One activity, created, started and resumed by setup(), is passed to every factory as the
     * dialog's host.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val handler = ProductCaseHandlerImpl()

    /**
     * productId and type both start as the given type, and copy changes productId where a test
     * needs a second product. The InApp id is the type plus ".id", and isPurchasable is always the
     * opposite of subscribed, so product("nc-item", subscribed = true) is not purchasable.
     */
    private fun product(type: String, subscribed: Boolean = false, current: Boolean = false, owner: Boolean = false) =
        Product.Interactive(productId = type, type = type, inApp = InApp("$type.id"), isSubscribed = subscribed,
            isBindingCurrentId = current, hasOwnerUID = owner, isPurchasable = !subscribed)

    /**
     * Idling the main looper first runs whatever is queued on it, so a dialog shown through it
     * exists before getLatestDialog is read. The cast fails the test if the latest dialog is not
     * an AlertDialog.
     */
    private fun shown(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Reads the standard message view; the !! makes a dialog without one fail at once.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The tapped product is always first in the list check receives, followed by the others in
     * order.
     */
    private fun check(tapped: Product.Interactive, signedIn: Boolean, vararg others: Product.Interactive) =
        handler.check(ProductBundle.Interactive(tapped, signedIn), listOf(tapped, *others))

    @Test
    fun warningsAskBeforeBuying() {
        // Signed out, with a subscription held on the device: another one, which an account
        // holds, is bought anyway or after signing in with it
        val held = product("total-subs", owner = true)
        // The other product shares the type total-subs under a different productId and is
        // subscribed. With the tapped one held by an account and nobody signed in, check is
        // expected to answer Warning, and the cast fails otherwise.
        val warning = check(held, false, product("total-subs", subscribed = true).copy(productId = "yearly")) as Answer.Warning
        var chosen: PurchasableDialogFactory.ReturnData? = null
        // apply sets purchaseStatus on the same product object and returns it, so the factory sees
        // the warning's status; the lambda keeps the ReturnData a button produces.
        PurchasableDialogFactory.show(PurchasableDialogFactory.Params(activity, held.apply { purchaseStatus = warning.status }) { chosen = it })
        val dialog = shown()
        assertEquals(activity.getString(R.string.unsubscribed_subs_by_other_pid_and_require_login), dialog.message())
        // The positive button of this warning is expected to choose signing in before buying. The
        // looper is idled so that the click's callback has run before chosen is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PurchasableDialogFactory.Case.LoginWhenPurchase, chosen!!.case)

        // Signed in, an item another account bought
        val songs = product("nc-item")
        val other = product("nc-item", subscribed = true).copy(productId = "games")
        // Signed in, an nc-item subscribed under another productId still gives Warning rather than
        // Impossible.
        val answer = check(songs, true, other) as Answer.Warning
        PurchasableDialogFactory.show(PurchasableDialogFactory.Params(activity, songs.apply { purchaseStatus = answer.status }) { chosen = it })
        val buy = shown()
        assertEquals(activity.getString(R.string.purchased_nc_item_by_other_pid_but_can_purchase), buy.message())
        // Here the positive button buys at once, the Purchase case.
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PurchasableDialogFactory.Case.Purchase, chosen!!.case)
    }

    @Test
    fun refusalsSayWhy() {
        val bought = product("nc-item", subscribed = true, current = true)
        // A subscribed product bound to the current id, with no others in the list, is Impossible,
        // and its status selects the already-purchased message.
        val mine = check(bought, true) as Answer.Impossible
        UnPurchasableDialogFactory.show(UnPurchasableDialogFactory.Params(activity, bought.apply { purchaseStatus = mine.status }) { })
        assertEquals(activity.getString(R.string.already_purchased), shown().message())

        val monthly = product("total-subs")
        // The tapped monthly is not subscribed, but another total-subs product is, and the user is
        // signed in. That gives Impossible with the message about another account.
        val theirs = check(monthly, true, product("total-subs", subscribed = true).copy(productId = "yearly")) as Answer.Impossible
        UnPurchasableDialogFactory.show(UnPurchasableDialogFactory.Params(activity, monthly.apply { purchaseStatus = theirs.status }) { })
        assertEquals(activity.getString(R.string.subscribed_subs_by_other_pid), shown().message())

        // A product with no InApp makes check answer Error, and a lone unsubscribed total-subs
        // product while signed out is Possible; neither answer opens a dialog.
        assertEquals(Answer.Error, check(product("total-subs").copy(inApp = null), true))
        assertEquals(Answer.Possible, check(product("total-subs"), false))
    }

    @Test
    fun serverAndNetworkErrorsOfferWhatHelps() {
        val cases = mutableListOf<StateDialogFactory.Case>()
        // Every callback appends to cases, so the final list also checks the order in which the
        // buttons reported.
        StateDialogFactory.show(StateDialogFactory.Params(activity, State.ServerError) { cases += it })
        val server = shown()
        assertEquals(activity.getString(R.string.membership_http_server_error), server.message())
        // The server-error dialog's positive button is expected to report Retry. The idle after
        // the second click comes before cases is read, so a callback queued by either click has
        // run by then.
        server.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        StateDialogFactory.show(StateDialogFactory.Params(activity, State.NotConnectedToInternet) { cases += it })
        val offline = shown()
        assertEquals(activity.getString(R.string.membership_unknown_host), offline.message())
        // On the offline dialog the negative button is expected to report Confirm.
        offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(StateDialogFactory.Case.Retry, StateDialogFactory.Case.Confirm), cases)
    }
}
