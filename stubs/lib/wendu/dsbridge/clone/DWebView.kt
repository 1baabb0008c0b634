package wendu.dsbridge.clone

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for DSBridge's DWebView (a WebView with a JavaScript bridge; on no registry here),
 * with the members that moreapps calls.
 *
 * The page reaches the native objects through the "_dsbridge" interface:
 * `_dsbridge.call("namespace.method", '{"data": arg}')` runs that object's @JavascriptInterface
 * method (one argument: a JSON object, a string or null) and answers
 * `{"code": 0, "data": result}`, or code -1 where there is no such method. Native code calls a
 * handler that the page registered with [callHandler], which runs
 * `window._handleMessageFromNative({"method": name, "data": [args]})` in the page.
 */
open class DWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private val javascriptObjects = HashMap<String, Any>()

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(Bridge(), "_dsbridge")
    }

    /** Exposes [obj]'s @JavascriptInterface methods to the page under [namespace] (null: none). */
    fun addJavascriptObject(obj: Any, namespace: String?) {
        javascriptObjects[namespace ?: ""] = obj
    }

    /** Calls the page's handler [method] with [args]; on the main thread. */
    fun callHandler(method: String, args: Array<Any?>) {
        val message = JSONObject().put("method", method).put("data", JSONArray(args.toList()))
        evaluateJavascript("window._handleMessageFromNative($message)", null)
    }

    private inner class Bridge {
        @JavascriptInterface
        fun call(method: String, args: String?): String {
            val target = javascriptObjects[method.substringBeforeLast('.', "")]
            val name = method.substringAfterLast('.')
            val function = target?.javaClass?.methods?.firstOrNull {
                it.name == name && it.parameterTypes.size == 1 && it.isAnnotationPresent(JavascriptInterface::class.java)
            } ?: return JSONObject().put("code", -1).put("data", "no method: $method").toString()
            val arg = args?.let { JSONObject(it).opt("data") }?.takeUnless { it == JSONObject.NULL }
            val result = function.invoke(target, arg)
            return JSONObject().put("code", 0).put("data", result ?: JSONObject.NULL).toString()
        }
    }
}
