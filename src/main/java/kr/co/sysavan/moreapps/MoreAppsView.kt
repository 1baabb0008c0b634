/*
 * Shows a web page inside a constraint layout with a toolbar, progress bar and network-error
 * panel, and lets that page call back into the host through the JsApi object registered on the
 * DWebView. The page is loaded from startUrl each time the view is attached, and again when the
 * retry button is pressed. Page calls that launch apps, open URLs or close the view are throttled
 * by one shared click timer and posted to the UI thread; launching and opening also pass the
 * kids-lock delegate until its first success. After a store page is opened, a process lifecycle
 * observer checks on the next resume whether the app is now installed and tells the page. Closing
 * goes through finishMoreApps, which hands the next action to onCloseMoreAppsHandler or removes
 * the view itself.
 */
package kr.co.sysavan.moreapps

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import kr.co.sysavan.moreapps.databinding.MoreappsViewBinding
import kr.co.sysavan.sscore.SSMarket
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSTimeLapseChecker
import kr.co.sysavan.sscore.ktx.isLaunchable
import kr.co.sysavan.sscore.ktx.isMyUrlScheme
import kr.co.sysavan.sscore.ktx.launch
import kr.co.sysavan.sscore.ktx.packageInfo
import kr.co.sysavan.sscore.support.ui.hasLeftTopCutoutHole

import org.json.JSONObject

import wendu.dsbridge.clone.DWebView

/****************************************************************
 * 'MoreApps view'를 WebView로 구현했으며
 * 'MoreApps view'에서 WebView로 호스트 정보를 전달하기 위해 wendu.dsbridge 를 사용한다.
 *
 */
class MoreAppsView : ConstraintLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Shared by installOrLaunchApp, openUrl and closePage, so a call to any of them soon after
     * another one's reset is ignored.
     */
    private val clickTimeLapse = SSTimeLapseChecker()
    private val jsApi = JsApi()
    private val activityOnResumeChecker = ActivityOnResumeChecker()
    private val ssmarket = SSMarket.getMyMarket()
    /**
     * Starts true and is cleared only by the kids-lock success callback, so after one successful
     * unlock every later gated call runs directly.
     */
    private var needKidsLock = true
    /**
     * App info whose store page was just opened; set by installOrLaunchApp, then read and cleared
     * by ActivityOnResumeChecker on the next process resume.
     */
    private var checkAppInfoOnResume: JSONObject? = null

    /**
     * Loaded on every attach and on retry, so it must be set before the view is added to a window.
     */
    var startUrl: String = ""

    fun interface OnCloseMoreAppsHandler {
        // nextAction은 웹 페이지가 closePage로 전달한 다음 동작 (없으면 null)
        fun onCloseMoreApps(
            view: MoreAppsView,
            nextAction: MoreAppsNextActionData?
        )
    }

    var onCloseMoreAppsHandler: OnCloseMoreAppsHandler? = null


    fun interface ShowKidsLockDelegate{
        fun showKidsLockForMoreApps(
            moreAppsView: MoreAppsView,
            method: String, onSuccess: Runnable, onFail: Runnable
        )
    }
    /**
     * When this is null, gated actions run with no lock at all; when set, the action runs only
     * from the onSuccess callback, and onFail only restores focus.
     */
    var showKidsLockDelegate : ShowKidsLockDelegate? = null


    private val binding: MoreappsViewBinding =
            MoreappsViewBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        // Lets requestFocus, called after the kids lock closes, take focus back even in touch
        // mode.
        isFocusableInTouchMode = true

        binding.close.setOnClickListener {
            finishMoreApps(null)
        }
        binding.networkErrorLayout.visibility = GONE
        binding.dwebview.apply {
            webViewClient = MoreAppsWebViewClient()
            addJavascriptObject(jsApi, null)
            webChromeClient = object: WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // At 100 the bar is reset to 0, so it shows empty once loading ends rather
                    // than staying full.
                    if(newProgress == 100) {
                        binding.progressBar.progress = 0
                    } else {
                        binding.progressBar.progress = newProgress
                    }
                }
            }
        }

        binding.retry.setOnClickListener { binding.dwebview.loadUrl(startUrl) }
        // Sets the toolbar's left padding to the cutout's safe inset only when
        // hasLeftTopCutoutHole reports a hole there, otherwise to 0. The insets are returned
        // unchanged, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.toolbarLayout) { view, insets ->
            insets.displayCutout?.let {
                view.setPadding(
                    if (it.hasLeftTopCutoutHole(
                            context
                        )
                    ) it.safeInsetLeft else 0, view.paddingTop, view.paddingRight, view.paddingBottom
                )
            }
            insets
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        MoreApps.logger.debug("onAttachedToWindow")
        // Added on attach and removed on detach, so store-return checks only happen while the view
        // is attached.
        ProcessLifecycleOwner.get().lifecycle.addObserver(activityOnResumeChecker)
        binding.dwebview.loadUrl(startUrl)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MoreApps.logger.debug("onDetachedFromWindow")
        ProcessLifecycleOwner.get().lifecycle.removeObserver(activityOnResumeChecker)
    }

    /**
     * Does nothing unless the parent is a ViewGroup.
     */
    fun dismiss() {
        if (parent != null) {
            val viewGroupParent = parent as? ViewGroup
            viewGroupParent?.removeView(this)
        }
    }

    /**
     * Posted so it runs on the UI thread even when called from a bridge method. When a handler is
     * set, its call returns Unit, so the elvis branch is skipped and the handler alone decides
     * whether to remove the view; dismiss runs only with no handler.
     */
    fun finishMoreApps(nextAction: MoreAppsNextActionData?) {
        post {
            onCloseMoreAppsHandler?.onCloseMoreApps(this, nextAction) ?: dismiss()
        }
    }

    inner class ActivityOnResumeChecker : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)

            // The saved info is cleared whether or not the app turned out to be installed, so each
            // store visit is checked once.
            checkAppInfoOnResume?.let { appInfo ->
                if(jsApi.checkAppInstalled(appInfo)) {
                    binding.dwebview.callHandler("refreshApp", arrayOf(appInfo))
                }

                checkAppInfoOnResume = null
            }

        }
    }

    inner class JsApi {
        /**
         * Market-specific entries win: for key "store_id" it first reads ssmarket.value +
         * "_store_id", falls back to "store_id", and gets an empty string when neither exists.
         */
        private fun getValueFromAppInfo(appInfo: JSONObject, key: String) : String {
            val default = appInfo.optString(key)
            return appInfo.optString(ssmarket.value + "_" + key, default)
        }

        fun getUrlSchemeFromAppInfo(appInfo: JSONObject, tryAddHost: Boolean) : String {
            var urlScheme = getValueFromAppInfo(appInfo, "url_scheme")
            if(urlScheme.isBlank()) {
                return ""
            }
            if(!urlScheme.contains("://")) {
                urlScheme += if(tryAddHost) "://api" else "://"
            } else if(urlScheme.endsWith("://") && tryAddHost ) {
                // tryAddHost이면 호스트로 'api'를 붙인다.
                urlScheme += "api"
            }

            return urlScheme
        }

        @JavascriptInterface
        fun getHostSystemInfo(msg: Any?): JSONObject {
            // Builds a fresh object on each call; the market value comes from the market fetched
            // once when this view was created.
            val pInfo = SSShared.appctx.packageInfo
            val versionName = pInfo.versionName
            return JSONObject().apply {
                put("market", ssmarket.value)
                put("os", "android")
                put("os_version", Build.VERSION.RELEASE.toString())
                put("model", Build.MODEL)
                put("app_bundle_or_pkg", context.packageName)
                put("app_version", versionName)
            }
        }

        @JavascriptInterface
        fun checkAppInstalled(appInfo: Any) : Boolean {
            // Tries the scheme without a host first, then with the 'api' host, and reports true if
            // either is launchable; any exception, such as appInfo not being a JSONObject, yields
            // false.
            return runCatching {
                val appInfo = appInfo as JSONObject
                sequenceOf(false, true)
                        .map { tryAddHost -> getUrlSchemeFromAppInfo(appInfo, tryAddHost) }
                        .filter { urlScheme -> when{
                            urlScheme.isBlank() -> false
                            else -> Uri.parse(urlScheme).isLaunchable()
                        } }
                        .any()
            }.getOrDefault(false)
        }

        @JavascriptInterface
        fun installOrLaunchApp(appInfo: Any) {
            if(!clickTimeLapse.isElapsed(DOUBLE_CLICK_INTERVAL)){
                return
            }
            // Reset before the kids lock is shown, so repeated taps while the lock is open are
            // ignored.
            clickTimeLapse.resetByNow()
            showKidsLockIfFirst("installOrLaunchApp") {
                // Input that is not a JSONObject is dropped silently, after the kids lock has
                // already passed.
                val appInfo = appInfo as? JSONObject ?: return@showKidsLockIfFirst
                val launchableUri : Uri? = sequenceOf(false, true)
                        .map { tryAddHost -> getUrlSchemeFromAppInfo(appInfo, tryAddHost) }
                        .filter { urlScheme -> urlScheme.isNotBlank() }
                        .map { urlScheme -> Uri.parse(urlScheme)   }
                        .filter{ launchableUri -> launchableUri.isLaunchable() }
                        .firstOrNull()

                // The app's own scheme counts as handled and opens nothing; a scheme that launches
                // ends the call; only when neither applies does it fall back to the store page.
                when {
                    launchableUri?.isMyUrlScheme() == true -> return@showKidsLockIfFirst
                    launchableUri?.launch() == true -> return@showKidsLockIfFirst
                    else -> {
                        val storeId = getValueFromAppInfo(appInfo, "store_id")
                        if(storeId.isNotBlank()) {
                            val params = SSMarket.UTMParams().apply {
                                utmSource = SSMarket.UTMParams.getUtmSourceFromPackageName()
                                utmMedium = "moreapps"
                            }
                            // Remembered only if the store page opened, so the resume check runs
                            // only after a store visit was started.
                            checkAppInfoOnResume = appInfo.takeIf {
                                SSMarket.launchMarketAndOpenAppPage(ssmarket, storeId, true, params)
                            }
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        fun openUrl(appInfo: Any?) {
            if(!clickTimeLapse.isElapsed(DOUBLE_CLICK_INTERVAL)) {
                return
            }
            showKidsLockIfFirst("openUrl") {
                val uri = Uri.parse(appInfo as String)
                uri.launch()
            }
            // Reset right after posting, before the kids lock or the launch has run.
            clickTimeLapse.resetByNow()
        }

        @JavascriptInterface
        fun closePage(nextAction: Any?): Boolean {
            // Returns false to the page when called too soon after another throttled call, so the
            // page can tell the close was ignored.
            if (!clickTimeLapse.isElapsed(DOUBLE_CLICK_INTERVAL)) {
                return false
            }
            MoreApps.logger.debug("closePage ${nextAction}")

            var nextActionData : MoreAppsNextActionData? = null

            val bundle = Bundle()
            // A JSONObject has each key copied as a string into the bundle; a plain string becomes
            // the "action" entry; any other value, including null, closes with no next action.
            when (nextAction) {
                is JSONObject -> {
                    for (key in nextAction.keys()) {
                        bundle.putString(key, nextAction.getString(key))
                    }
                    nextActionData = MoreAppsNextActionData(bundle)
                }
                is String -> {
                    bundle.putString("action", nextAction)
                    nextActionData = MoreAppsNextActionData(bundle)
                }
            }

            finishMoreApps(nextActionData)
            clickTimeLapse.resetByNow()
            return true
        }
    }

    private inner class MoreAppsWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // The error handler itself loads about:blank, so that load must not hide the error
            // panel it just showed.
            if(url != "about:blank")
                binding.networkErrorLayout.visibility = GONE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // An image or script that fails leaves the page as it is.
            if (request?.isForMainFrame == false) return
            // Replaces whatever the failed main-frame load left on screen with a blank page behind
            // the error panel.
            binding.dwebview.loadUrl("about:blank")
            binding.networkErrorLayout.visibility = VISIBLE
        }

        /**
         * Returning false lets the WebView load every navigation itself instead of handing it
         * elsewhere.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) : Boolean {
            return false
        }
    }

    /**
     * Posts to the UI thread because callers are bridge methods. While a delegate exists and no
     * unlock has succeeded, completeBlock runs only from the lock's success callback; a failure
     * just restores focus and drops the action. Otherwise completeBlock runs at once.
     */
    fun showKidsLockIfFirst(methodName: String, completeBlock: Runnable)
    {
        post{
            val delegate = showKidsLockDelegate
            if(delegate!=null && needKidsLock)
            {
                delegate.showKidsLockForMoreApps(this, methodName, {
                    needKidsLock = false
                    requestFocus()
                    completeBlock.run()
                }, {
                    requestFocus()
                })
            } else {
                completeBlock.run()
            }
        }
    }

    companion object {
        /**
         * Passed to the shared click timer's isElapsed check by all three throttled bridge
         * methods.
         */
        private const val DOUBLE_CLICK_INTERVAL = 2.0F
    }
}
