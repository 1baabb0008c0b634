/*
 * Shows a MoreAppsView over an activity's content and reports how it was closed. The plain
 * function builds the view, appends UTM referrer parameters to the start URL and takes key focus
 * so back presses reach it. It also wraps the caller's close handler so the view is dismissed
 * before that handler runs. The suspend variant runs this on the main dispatcher and turns the
 * close callback into a returned MoreAppsNextActionData, dismissing the view if the coroutine is
 * cancelled.
 */
package kr.co.sysavan.moreapps

import android.app.Activity
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSMarket

object MoreApps {

    internal val logger = SSLogger.getLogger { }

    const val MOREAPPS_URL_PRODUCTION = "https://moreapps.pinkfong.com/"
    const val MOREAPPS_URL_TEST = "https://moreapps-test.pinkfong.com/"

    /**
     * The default activity uses a non-null assertion, so calling without an activity throws when
     * no current activity is tracked. The result is null when the view is closed with the back
     * key.
     */
    suspend fun showMoreAppsView(activity: Activity = SSActivityLifeCycle.currentActivity!!, startUrl: String = MOREAPPS_URL_PRODUCTION, showKidsLockDelegate: MoreAppsView.ShowKidsLockDelegate?): MoreAppsNextActionData? {
        return withContext(Dispatchers.Main) {
            // suspendCancellableCoroutine 내부에서 showMoreAppsView()가 호출되어야, 외부에서 취소시에 dismiss되도록 연결되기 때문에, lambda 형태로 사용불가.
            suspendCancellableCoroutine<MoreAppsNextActionData?> { cont ->
                val moreAppsView = showMoreAppsView(activity, startUrl, showKidsLockDelegate,
                    object : MoreAppsView.OnCloseMoreAppsHandler {
                        override fun onCloseMoreApps(
                            view: MoreAppsView,
                            nextAction: MoreAppsNextActionData?
                        ) {
                            // Resumes the suspended caller with whatever the view reported, which
                            // is null for a back-key close.
                            cont.resume(nextAction)
                        }
                    })

                // Cancelling the awaiting coroutine removes the view, so it does not outlive the
                // caller that is waiting on it.
                cont.invokeOnCancellation {
                    moreAppsView.dismiss()
                }
            }
        }
    }

    /**
     * Show MoreApps view
     */
    @JvmOverloads
    fun showMoreAppsView(
        activity: Activity = SSActivityLifeCycle.currentActivity!!,
        startUrl: String = MOREAPPS_URL_PRODUCTION,
        showKidsLockDelegate: MoreAppsView.ShowKidsLockDelegate? = null,
        onCloseMoreAppsHandler: MoreAppsView.OnCloseMoreAppsHandler? = null): MoreAppsView
    {
        val moreAppsView = MoreAppsView(activity)
        moreAppsView.startUrl = fillQueryString(startUrl)
        moreAppsView.isFocusableInTouchMode = true
        moreAppsView.isFocusable = true
        moreAppsView.requestFocus()
        moreAppsView.showKidsLockDelegate = showKidsLockDelegate
        // The back key is consumed on both press and release so the activity never handles it.
        // Only ACTION_UP finishes, so one back press closes the view once, with a null next
        // action.
        moreAppsView.setOnKeyListener(View.OnKeyListener { _, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {
                    moreAppsView.finishMoreApps(null)
                }
                return@OnKeyListener true
            }
            return@OnKeyListener false
        })
        // Dismissal always happens here first, and the caller's handler, if any, is notified
        // afterwards with the same view and next action.
        moreAppsView.onCloseMoreAppsHandler = (object : MoreAppsView.OnCloseMoreAppsHandler {
            override fun onCloseMoreApps(
                view: MoreAppsView,
                nextAction: MoreAppsNextActionData?
            ) {
                view.dismiss()
                onCloseMoreAppsHandler?.onCloseMoreApps(view, nextAction)
            }
        })
        // The view is appended as the last child of the activity's content frame, so it is drawn
        // above the existing content.
        val contentView: ViewGroup = activity.findViewById(android.R.id.content)
        contentView.addView(moreAppsView)

        return moreAppsView
    }

    /**
     * utmParams 추가
     */
    private fun fillQueryString(url: String): String {
        // The source comes from the package name and the medium is "app_" plus the market value,
        // so a market value of "x" gives a medium of "app_x".
        val utmParams = SSMarket.UTMParams()
        utmParams.utmSource = SSMarket.UTMParams.getUtmSourceFromPackageName()
        val market = SSMarket.getMyMarket()
        utmParams.utmMedium = "app_${market.value}"
        return utmParams.uriAddedReferrer(Uri.parse(url)).toString()
    }

}
