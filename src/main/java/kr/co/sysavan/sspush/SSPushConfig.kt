package kr.co.sysavan.sspush

import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSTestMode

/*
    SSPushConfig.kt

    SSPush SDK를 직접 설정하기 위한 초기화 옵션 클래스.
 */
class SSPushConfig(
    var sspushApiUrl:String = SSPushConfig.SSPUSH_PROD_API_URL, // SSPush 푸시센터 웹서버 접속 URL. Test/Prod
    isTester: Boolean? = null, // 개발자(테스터) 계정여부
) {
    companion object {
        // SSPush API 접속 테스트용 URL
        const val SSPUSH_TEST_API_URL = "https://push-test.example"
        // SSPush API 접속 운영용 URL
        const val SSPUSH_PROD_API_URL = "https://push-prod.example"

        // 기본 아이콘 서클 컬러 : #FF9E9E9E
        const val DEFAULT_ICON_CIRCLE_COLOR_VALUE:Int = 0xFF9E9E9E.toInt()
    }
    // SmallIcon 리소스 및 배경 서클색상
    var iconCircleResValue:Int = 0
    var iconCircleColorValue:Int = DEFAULT_ICON_CIRCLE_COLOR_VALUE

    // 큰아이콘 표시여부
    var useLargeAndSmallIconBoth:Boolean = false

    // Foreground상태 수신시 푸시 표시여부
    var showPushOnForeground:Boolean = true

    // 광고수신동의 자동요청 기능 사용여부
    var autoShowRequestADAllowed:Boolean = true
    // 광고수신동의 자동요청을 위한 다이얼로그 타이틀
    var ADAllowedConfirmTitle:String = "마케팅 정보 수신 동의"
    // 광고수신동의 자동요청을 위한 다이얼로그 메세지
    var ADAllowedConfirmMsg:String = "서비스와 관련된 할인 이벤트 안내,고객 혜택 정보를 받으시겠습니까?"

    // 광고수신동의를 자동으로 요청할 기준일
    internal var maxTimeStampToAutoADAllowed:Long = 1651363200  // 2022-05-01 00:00 UTC

    /**
     * Defaults to false and is not set from Manifest metadata.
     */
    var useAppPropertyPaidUser:Boolean = false

    // 개발자(테스터) 계정여부
    var isTester:Boolean

    init {
        // initialize with SSTestMode
        this.isTester = isTester ?: SSTestMode.isActivated()

        // Metadata read failures are only logged, so the defaults above stay in effect.
        try {
            SSShared.appMetaData.let {
                // 아이콘 리소스 설정. Manifest 설정시 활성화.
                iconCircleResValue = it.getInt("com.google.firebase.messaging.default_notification_icon", 0)
                iconCircleColorValue = it.getInt("com.google.firebase.messaging.default_notification_color", iconCircleColorValue)
                // 자동 광고동의 요청 설정.
                autoShowRequestADAllowed = it.getBoolean("sspush.auto_show_request_ad_allowed", true)
            }
        } catch (e:Exception) {
            SSPush.logger.debug("", e)
        }

    }

    // 푸시 아이콘 리소스 직접 설정.
    fun setSmallPushIcon(iconCircleResValue:Int, iconCircleColor:Int) : SSPushConfig {
        // Setters return this so calls can be chained after construction.
        this.iconCircleResValue = iconCircleResValue
        this.iconCircleColorValue = iconCircleColor
        return this
    }

    // 큰아이콘 표시여부 직접설정.
    fun setUseLargeAndSmallPushIconBoth(useBoth:Boolean) : SSPushConfig {
        this.useLargeAndSmallIconBoth = useBoth
        return this
    }

    fun setShowPushOnForeground(show:Boolean) : SSPushConfig {
        this.showPushOnForeground = show
        return this
    }

    /*
        AppIcon을 사용할 경우.
    */
    fun setUseAppIcon() : SSPushConfig {
        // Zero means no custom small-icon resource, the same value used when the Manifest gives
        // none.
        iconCircleResValue = 0
        return this
    }

    var customNotificationClicked:Boolean = false

}
