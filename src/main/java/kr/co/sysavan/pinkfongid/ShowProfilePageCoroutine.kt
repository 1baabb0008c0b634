package kr.co.sysavan.pinkfongid

import android.app.Activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showProfilePageInBackground(act: Activity, reqcode: Int) {

    // 액세스 토큰 얻기
    val accessToken = PinkfongID.fetchAccessToken().accessToken

    // 추가 정보 페이지 인텐트를 얻기
    val profilePageIntent = PinkfongID.getShowProfilePageIntent(accessToken)
    // 추가 정보 페이지 액티비티 시작
    withContext(Dispatchers.Main) {
        // Starting an activity must run on the main thread; the token fetch and intent build above
        // run on the caller's dispatcher.
        act.startActivityForResult(profilePageIntent, reqcode)
    }

}
