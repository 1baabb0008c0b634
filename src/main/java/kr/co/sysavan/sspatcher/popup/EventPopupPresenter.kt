/*
 * Shows one event popup dialog, turns its close callback into a suspending result, and keeps
 * per-event exposure and OK-click counts in the patcher database. show moves to the main thread
 * and calls showPopup, then resumes with a ShowResult when the dialog closes, or with null when it
 * was not shown. When a linked event is shown, the stored link data is cleared and no exposure is
 * counted. On close, the button is logged, and OK with autoLaunch opens the event URL.
 */
package kr.co.sysavan.sspatcher.popup

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.ktx.launch
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspatcher.db.PatcherDatabase
import kr.co.sysavan.sspatcher.db.entity.EventPopupRecord
import kr.co.sysavan.sspatcher.vo.PatcherEvent
import kr.co.sysavan.ssweblog.SSWebLog

class EventPopupPresenter(private val event: PatcherEvent, private val eventPopupDialog: EventPopupDialog) {

    /**
     * SupervisorJob keeps one failed database write from cancelling the writes launched after it;
     * this class never cancels the scope.
     */
    private val dbScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val dbLock = Mutex()

    private fun showPopup(
        autoLaunch: Boolean,
        onPopupClosed: (okBtnClicked: Boolean) -> Unit
    ): Boolean {
        try {
            val dialogShown = eventPopupDialog.show(event) { okBtnClicked ->
                handleOnEventPopupClosed(okBtnClicked, autoLaunch)
                onPopupClosed(okBtnClicked)
            }
            if (dialogShown) {
                if (event.isLinkedEvent) {
                    //  링크유입 이벤트 팝업이 노출되면,
                    //  저장된 링크 이벤트 정보를 초기화해서 다시 처리되지 않도록 한다.
                    SSAppProperty.propLinkedPopupEventIdPrefix = ""
                    SSAppProperty.propLinkedPopupEventExpiredTime = 0
                } else {
                    //  링크유입 이벤트 팝업이 아닌 경우,
                    //  팝업 노출 횟수를 체크
                    updateDb(event, incExposeCount = true)
                }
            }
            // A false result, whether from the dialog or from a caught error, makes show resume
            // with null.
            return dialogShown
        } catch (e: Throwable) {
            SSPatcher.logger.error("", e)
            return false
        }
    }

    data class ShowResult(val event: PatcherEvent, val okBtnClicked: Boolean)

    suspend fun show(autoLaunch: Boolean = true): ShowResult? {
        return withContext(Dispatchers.Main) {
            // When the coroutine is cancelled while waiting, the open dialog is dismissed.
            suspendCancellableCoroutine { continuation ->
                if (!showPopup(autoLaunch) { okBtnClicked ->
                        continuation.resume(
                            ShowResult(
                                event,
                                okBtnClicked
                            )
                        )
                    }) {
                    continuation.resume(null)
                }
                continuation.invokeOnCancellation {
                    eventPopupDialog.dismiss()
                }
            }
        }
    }

    private fun handleOnEventPopupClosed(okBtnClicked: Boolean, autoLaunch: Boolean) {
        if (okBtnClicked) {
            updateDb(event, incOkClickCount = true)
            SSWebLog.logEvent("patcher_event") {
                put("event_id", event.eventId)
                put("button", "ok")
            }
            SSWebLog.logEvent("patcher_event_ok") {
                put("event_id", event.eventId)

                // The type is "scheme" only when the URL string equals the condition-check scheme
                // exactly.
                if (event.url == event.conditionCheckScheme) {
                    put("type", "scheme")
                } else {
                    put("type", "url")
                }
            }

            //  확인 버튼을 누르면 이벤트 링크 열기
            if (autoLaunch) {
                // runCatching discards a parse or launch failure, so a bad link still lets the
                // close finish normally.
                runCatching {
                    val uri = Uri.parse(event.getUrlWithUTM())
                    uri.launch()
                }
            }
        } else {
            SSWebLog.logEvent("patcher_event") {
                put("event_id", event.eventId)
                put("button", "close")
            }
        }
    }

    private fun updateDb(
        event: PatcherEvent,
        incExposeCount: Boolean = false,
        incOkClickCount: Boolean = false
    ) {
        // At least one counter must be requested.
        assert(incExposeCount || incOkClickCount)
        // Read-modify-write, one update at a time, so an exposure and a click running at once
        // both count.
        dbScope.launch {
            dbLock.withLock {
                val dao = PatcherDatabase.instance.eventPopupRecordDao()
                // With no stored row, counting starts from the defaults of a new EventPopupRecord
                // for this event id.
                val eventPopupRecord = dao.get(event.eventId)
                    ?: EventPopupRecord(event.eventId)

                // For example, a row with exposedCount 2 and okClickCount 1 becomes 2 and 2 after
                // an OK click, and its lastExposedTime is left unchanged.
                dao.insertOrUpdate(
                    eventPopupRecord.copy(
                        exposedCount = eventPopupRecord.exposedCount + if (incExposeCount) 1 else 0,
                        okClickCount = eventPopupRecord.okClickCount + if (incOkClickCount) 1 else 0,

                        //  마지막 노출 시간은 오직 exposedCount 증가시에만 업데이트한다.
                        lastExposedTime = if (incExposeCount) System.currentTimeMillis() else eventPopupRecord.lastExposedTime
                    )
                )
            }
        }
    }
}
