package kr.co.sysavan.host

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

/**
 * The host app of the tests and examples. Android creates the manifest's content providers
 * (androidx.startup's InitializationProvider among them) when the app starts; Robolectric does
 * not, so this application does it, as the system would.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        info.providers.orEmpty().forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }
}
