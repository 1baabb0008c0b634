/*
 * Tests the suspending alert dialog and the display-cutout corner checks. The dialog is shown from
 * a coroutine on the main dispatcher, and that coroutine and the dialog both run on the main
 * looper. The looper must therefore be idled after each click or cancel before the Deferred is
 * read. The answer is true only for the positive button, and cancelling the coroutine dismisses
 * the dialog.
 */
package kr.co.sysavan.sscore

import android.content.DialogInterface
import android.graphics.Rect
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.DisplayCutoutCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kr.co.sysavan.sscore.support.ui.SuspendSimpleAlertDialog
import kr.co.sysavan.sscore.support.ui.hasLeftTopCutoutHole
import kr.co.sysavan.sscore.support.ui.hasRightBottomCutoutHole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SupportUiTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and its own
     * cancelled flag.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private var cancelled = false

    /**
     * The async block does not run until the main looper is idled, so the idle below must come
     * before the latest dialog is fetched.
     */
    private fun ask(): Pair<Deferred<Boolean>, AlertDialog> {
        val answer = CoroutineScope(Dispatchers.Main).async {
            SuspendSimpleAlertDialog.Builder(activity)
                .setTitle("Update").setMessage("Update now?")
                .setPositiveButton(android.R.string.ok).setNegativeButton("Later")
                .setOnCancelListener { cancelled = true }
                .show()
        }
        shadowOf(Looper.getMainLooper()).idle()
        return answer to ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * getCompleted throws if the Deferred has not finished, so a dialog answer that never arrives
     * fails the test instead of hanging it.
     */
    private fun Deferred<Boolean>.settled(): Boolean = shadowOf(Looper.getMainLooper()).idle().let { getCompleted() }

    @Test
    fun alertDialogAnswersTrueForPositiveAndFalseOtherwise() {
        ask().let { (answer, dialog) ->
            assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(answer.settled())
        }
        ask().let { (answer, dialog) ->
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            assertFalse(answer.settled())
        }
        ask().let { (answer, dialog) ->
            dialog.cancel()
            assertFalse(answer.settled())
            assertTrue(cancelled)
        }
        ask().let { (answer, dialog) ->
            answer.cancel()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun cutoutHolesAreFoundByCornerAndInset() {
        val height = SSCoreUtils.getScreenSize(activity, false).second
        // The top hole sits in the top tenth of the screen at the left edge; the bottom hole sits
        // in the bottom tenth.
        val top = listOf(Rect(0, 0, 40, height / 10))
        val bottom = listOf(Rect(0, height - height / 10, 40, height))
        // The first Rect holds the safe insets as left, top, right, bottom: a left inset with a
        // top hole is a left-top hole.
        assertTrue(DisplayCutoutCompat(Rect(40, 0, 0, 0), top).hasLeftTopCutoutHole(activity))
        // A top inset alone with the same hole does not count, and neither does a left inset with
        // a bottom hole.
        assertFalse(DisplayCutoutCompat(Rect(0, 40, 0, 0), top).hasLeftTopCutoutHole(activity))
        assertFalse(DisplayCutoutCompat(Rect(40, 0, 0, 0), bottom).hasLeftTopCutoutHole(activity))
        // The right-bottom check mirrors this: it needs a right inset and a hole at the bottom.
        assertTrue(DisplayCutoutCompat(Rect(0, 0, 40, 0), bottom).hasRightBottomCutoutHole(activity))
        assertFalse(DisplayCutoutCompat(Rect(0, 0, 40, 0), top).hasRightBottomCutoutHole(activity))
    }
}
