package kr.co.sysavan.sspatcher

import android.content.Context
import android.content.SharedPreferences

import kr.co.sysavan.sscore.SSShared

/**
 * 패치 관련 설정값을 저장할 [SharedPreferences] 생성
 */
internal val PatcherPrefsProvider = {
    SSShared.appctx.getSharedPreferences("sspatcher", Context.MODE_PRIVATE)
}
