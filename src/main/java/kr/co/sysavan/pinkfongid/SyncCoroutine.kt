package kr.co.sysavan.pinkfongid

/**
 * 2개 이상의 핑크퐁 아이디 기반 앱들이 같은 디바이스에 설치된 경우 이들 사이에 동기화
 */
internal suspend fun syncInBackground()
{
    // 다른 앱들과 동기화
    PinkfongID.syncWithOtherApps()
}
