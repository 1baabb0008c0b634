/*
 * Deletes the stored event popup records through the shared database instance's DAO.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.db.PatcherDatabase
import kr.co.sysavan.sspatcher.vo.PatcherEvent

internal suspend fun PatcherEvent.Companion.resetHistory() {
    PatcherDatabase.instance.eventPopupRecordDao().deleteAll()
}
