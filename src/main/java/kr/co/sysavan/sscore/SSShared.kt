/*
 * Holds process-wide singletons: the Application, a main-thread Handler, an OkHttp client,
 * manifest meta-data and a coroutine scope. initialize must run before appctx or appMetaData is
 * read, or the lateinit access throws.
 */
package kr.co.sysavan.sscore

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

object SSShared {
    private lateinit var sharedApplication: Application

    @JvmStatic
    val appctx: Application
        get() {
            return sharedApplication
        }

    @JvmStatic
    val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    @JvmStatic
    val okhttp3Client by lazy {
        OkHttpClient()
    }

    val appMetaData: Bundle by lazy {
        // Empty when the manifest declares no meta-data.
        appctx.packageManager.getApplicationInfo(appctx.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     */
    val applicationScope = CoroutineScope(SupervisorJob())

    fun initialize(context: Context) {
        // Stores the application context, so any Context from this app may be passed in.
        sharedApplication = context.applicationContext as Application
    }
}
