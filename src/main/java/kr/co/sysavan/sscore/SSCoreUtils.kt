/*
 * Device, permission, URL and window helpers built on Android APIs. Most of them read the
 * application context from SSShared, so they need SSShared initialized first; isPadSize(context)
 * takes the context directly so SSCore.initialize can use it before that. Several helpers branch
 * on the SDK level, choosing the newer API on recent versions and the deprecated one otherwise.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.content.ContextCompat
import kotlin.math.sqrt

object SSCoreUtils {
    val SDK_INT: Int = Build.VERSION.SDK_INT

    /**
     * Read once on first use from the application context, so later density changes are not seen
     * by dpToPx or pxToDp.
     */
    private val displayDensity by lazy {
        SSShared.appctx.resources.displayMetrics.density
    }

    fun isPadSize() = isPadSize(SSShared.appctx)

    internal fun isPadSize(context: Context): Boolean {
        val metrics = context.resources.displayMetrics
        // 인치 단위계산
        val wi = metrics.widthPixels / metrics.xdpi
        val hi = metrics.heightPixels / metrics.ydpi
        val x = wi * wi
        val y = hi * hi
        val screenInches = sqrt((x + y).toDouble())
        return screenInches >= 6.9
    }

    fun dpToPx(dp: Float): Int {
        // Adding 0.5 before truncation rounds non-negative values to the nearest pixel: 10 dp at
        // density 2.75 is 27.5 + 0.5 = 28.
        return (dp * displayDensity + 0.5).toInt()
    }

    fun pxToDp(px: Int): Float {
        return px / displayDensity
    }

    fun isAppDebuggable(): Boolean {
        // A nonzero result of masking with FLAG_DEBUGGABLE means the manifest marks the app
        // debuggable.
        return 0 != SSShared.appctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
    }

    fun isRunningOnAndroidTV(): Boolean {
        // Below Lollipop it reports false without querying; any exception, including a missing
        // service hitting the !!, also yields false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false
        return runCatching {
            ContextCompat.getSystemService(SSShared.appctx, UiModeManager::class.java)!!
                .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }.getOrDefault(false)
    }

    /**
     * Opens this app's details screen; if starting it throws, it tries the general applications
     * list, and a second failure is swallowed. A null activity starts nothing and throws nothing,
     * so the fallback is not tried.
     */
    fun moveToSystemAppSettings(activity: Activity? = SSActivityLifeCycle.currentActivity) {
        runCatching {
            Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                .setData(Uri.parse("package:${SSShared.appctx.packageName}"))
                .let { activity?.startActivity(it) }
        }.onFailure {
            runCatching {
                Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS").let { activity?.startActivity(it) }
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(SSShared.appctx, permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun getSecureUrlFrom(url: String): String {
        // Below Android N the url is returned unchanged.
        if (SDK_INT < Build.VERSION_CODES.N) {
            return url
        }

        val uri = Uri.parse(url)
        // Urls whose authority is exactly this host keep their scheme.
        if ("cms.vendor.example" == uri.authority) {
            return url
        }
        return when (uri.scheme) {
            "http" -> uri.buildUpon().scheme("https").build().toString()
            else -> url
        }
    }

    /**
     * Returns width and height in pixels.
     */
    fun getScreenSize(context: Context, excludeInsets: Boolean = true): Pair<Int, Int> {
        // Throws if the context yields no window manager service.
        val windowManager = ContextCompat.getSystemService(context, WindowManager::class.java)!!
        val size = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val insets = metrics.windowInsets
                .getInsets(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
            val insetsWidth = if(excludeInsets) insets.right + insets.left else 0
            val insetsHeight = if(excludeInsets) insets.top + insets.bottom else 0
            Point(metrics.bounds.width() - insetsWidth, metrics.bounds.height() - insetsHeight)
        } else {
            Point().apply {
                if(excludeInsets) {
                    // Before R, an Activity yields its decor view's visible display frame while
                    // other contexts fall back to the display size; with excludeInsets false,
                    // getRealSize gives the full physical size.
                    val activity = context as? Activity
                    if(activity != null) {
                        val rect = Rect()
                        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
                        this.set(rect.width(), rect.height())
                    } else {
                        @Suppress("DEPRECATION") windowManager.defaultDisplay.getSize(this)
                    }
                } else {
                    @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealSize(this)
                }
            }
        }
        return Pair(size.x, size.y)
    }

    fun getDisplay(activity: Activity): Display? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay
        }
    }

    fun useImmersiveStickyMode(activity: Activity) {
        useImmersiveStickyMode(activity.window)
    }

    /**
     * On R and above it lays the window out behind the system bars, hides them, and lets a swipe
     * show them briefly; any exception there is swallowed by runCatching.
     */
    fun useImmersiveStickyMode(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.runCatching {
                setDecorFitsSystemWindows(false)
                insetsController?.run {
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    hide(WindowInsets.Type.systemBars())
                }
            }
        } else {
            @Suppress("RedundantLambdaArrow", "DEPRECATION")
            window.decorView.let {
                // Starting from 0 replaces every flag set earlier on the decor view with the
                // immersive sticky set.
                it.systemUiVisibility = 0
                    .or(View.SYSTEM_UI_FLAG_LAYOUT_STABLE)       // LAYOUT STABLE
                    .or(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)  // LAYOUT HIDE NAVIGATION
                    .or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)   // LAYOUT FULLSCREEN
                    .or(View.SYSTEM_UI_FLAG_FULLSCREEN)          // [r] hide status bar
                    .or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)     // [r] hide nav bar
                    .or(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }
}
