package kr.co.sysavan.host

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Bundle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host app of the tests and examples. Android creates the manifest's content providers
 * (androidx.startup's InitializationProvider among them) when the app starts; Robolectric does
 * not, so this application does it, as the system would.
 *
 * Robolectric makes a new app for each test but keeps the JVM of its class, and the SDK's
 * singletons (and ProcessLifecycleOwner) follow the first app of their process. So a test that
 * needs the activity or process lifecycle is alone in its class; surefire runs each class in a
 * JVM of its own.
 */
class HostApplication : Application() {
    companion object {
        /**
         * Meta-data that the host app adds to the manifest's, as an app's build does (a server's
         * URL on this machine, say). Set it before the app starts: in a @BeforeClass.
         */
        val metaData = Bundle()
    }

    override fun onCreate() {
        super.onCreate()
        // The default process is named after the package (WorkManager runs work only there).
        applicationInfo.processName = packageName
        // Merged before the providers are created, so initializers that read meta-data see it.
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo.metaData.putAll(metaData)
        // Without GET_PROVIDERS, providers is null; orEmpty also covers a manifest with none.
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        info.providers.orEmpty().forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }
}
