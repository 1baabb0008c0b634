/*
 * Sample activity that, on creation, sets its layout, builds a permission popup from resource
 * parameters and shows it.
 */
package kr.co.sysavan.sspermission.samples

import android.app.Activity
import android.os.Bundle
import kr.co.sysavan.sspermission.R
import kr.co.sysavan.sspermission.SSPermissionParam
import kr.co.sysavan.sspermission.SSPermissionPopupDialog

class SampleDialog : Activity() {

	private var mPermissionDialog: SSPermissionPopupDialog? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.sspermission_activity_permission)

		val popupDialog = SSPermissionPopupDialog(SSPermissionParam.fromResources(this)) {
			// The callback reaches the popup through the stored field to dismiss it.
			mPermissionDialog!!.dismiss()	// 종료시키는 샘플
		}
		popupDialog.show()

		mPermissionDialog = popupDialog
	}
}
