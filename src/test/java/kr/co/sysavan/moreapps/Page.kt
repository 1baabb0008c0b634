package kr.co.sysavan.moreapps

import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

internal val MoreAppsView.web: WebView get() = findViewById(R.id.dwebview)

/**
 * Starts at the real time and only moves forward, shared by every view and test in the process.
 */
private var clock = System.currentTimeMillis()

/**
 * What the page's script does: a call through the bridge, answered as JSON. Each comes three
 * seconds after the last, so that the page's double-tap guard lets it through (the test's class
 * is instrumented, so that the guard reads this clock).
 */
internal fun MoreAppsView.page(method: String, data: Any?): JSONObject {
    // 3000 ms per call: the first call reads the start time plus 3000, the second plus 6000.
    clock += 3000
    SystemClock.setCurrentTimeMillis(clock)
    // "_dsbridge" is the name the view registers its JavaScript interface under.
    val bridge = shadowOf(web).getJavascriptInterface("_dsbridge")
    val call = bridge.javaClass.getMethod("call", String::class.java, String::class.java).apply { isAccessible = true }
    val answer = call.invoke(bridge, method, JSONObject().put("data", data ?: JSONObject.NULL).toString()) as String
    // Work the call posted runs before the answer is returned.
    shadowOf(Looper.getMainLooper()).idle()
    return JSONObject(answer)
}
