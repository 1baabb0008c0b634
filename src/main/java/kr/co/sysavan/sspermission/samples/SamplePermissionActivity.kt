package kr.co.sysavan.sspermission.samples

import android.os.Bundle
import kr.co.sysavan.sspermission.PermissionActivity
import kr.co.sysavan.sspermission.R

//=================================================================================================
// 퍼미션 권한을 여러 개 체크할 때 확인 예제.
//=================================================================================================
class SamplePermissionActivity : PermissionActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.sspermission_activity_permission)

		// Requests permissions directly, without the explanatory dialog that the WithDialog sample
		// shows first.
		requestPermission()
	}

	override fun endCheckPermission(status: PermissionStatus) {
		// The superclass handling runs first; the branches below only add app-specific steps.
		super.endCheckPermission(status)

		// Any status not listed falls into the empty else branch.
		when (status) {
			PermissionStatus.FAIL -> {
				// FIXME 퍼미션 권한 설정이 일부 안되었음  (안내페이지에서 항목 체크 처리하셔도 됩니다)
			}
			PermissionStatus.SUCCESS_ALL -> {
				// FIXME 모든 권한이 설정됨  (로그인 및 다음 실행 처리하시면 됩니다)
			}
			PermissionStatus.SUCCESS_REQUIRED -> {
				// FIXME 필수 권한이 설정됨  (로그인 및 다음 실행 처리하시면 됩니다)
			}
			PermissionStatus.FAIL_FINISH -> {
			}
			else -> {}
		}

		// FIXME 메인화면 보여주기 처리 하시면 됩니다
	}
}
