/*
 * Inflates the more-apps layout and holds its six child views, each found by id once at
 * construction. inflate builds the root detached and adds it to the parent only when asked.
 */
package kr.co.sysavan.moreapps.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import kr.co.sysavan.moreapps.R
import wendu.dsbridge.clone.DWebView

/** The view binding of res/layout/moreapps_view.xml, as Android's view binding makes it. */
class MoreappsViewBinding private constructor(val root: LinearLayout) {
    val close: Button = root.findViewById(R.id.close)
    val dwebview: DWebView = root.findViewById(R.id.dwebview)
    val networkErrorLayout: LinearLayout = root.findViewById(R.id.network_error_layout)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val retry: Button = root.findViewById(R.id.retry)
    val toolbarLayout: FrameLayout = root.findViewById(R.id.toolbar_layout)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean): MoreappsViewBinding {
            val root = inflater.inflate(R.layout.moreapps_view, parent, false) as LinearLayout
            // The layout is inflated with attach false, so the cast gets the LinearLayout root
            // itself; it is added by hand only when attachToParent is true.
            if (attachToParent) parent.addView(root)
            return MoreappsViewBinding(root)
        }
    }
}
