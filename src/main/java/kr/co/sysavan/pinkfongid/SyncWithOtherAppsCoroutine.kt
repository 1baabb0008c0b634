package kr.co.sysavan.pinkfongid

import android.content.ContentValues

internal suspend fun syncWithOtherAppsInIo() {
    // 다른 앱 정보
    val otherValues = PIDAuthStateShareProvider.getSharedValues()

    // 내 정보
    val myPIDValues = PIDAuthStateShareProvider.queryPrefer() ?: ContentValues()

    // 내 정보와 다른 앱 정보의 업데이트 시간 비교
    val myUpdateTime = myPIDValues.getAsLong("__UPDATE_TIME__") ?: 0L
    val otherUpdateTime = otherValues.getAsLong("__UPDATE_TIME__") ?: 0L

    // A missing update time counts as 0. Equal times leave the shared store untouched, but the
    // local auth state is still resynced below.
    when {
        // 다른 앱 정보 업데이트시간이 내 정보 업데이트 시간 보다 최신이면 모든 앱에 반영
        otherUpdateTime > myUpdateTime -> PIDAuthStateShareProvider.updateToAll(otherValues)

        // 내 정보 업데이트시간이 다른 앱 정보 업데이트 시간 보다 최신이면 내 정보를 공유 값으로 설정
        otherUpdateTime < myUpdateTime -> PIDAuthStateShareProvider.setSharedValue(myPIDValues, false)
    }

    // 내 auth_state 값을 업데이트 한다.
    PinkfongID.syncFromSharedValue()
}
