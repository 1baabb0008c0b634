package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.db.PatcherDatabase

private suspend fun resetEventHistory() {
    // Deletes every stored event popup record, so no past popup is remembered.
    PatcherDatabase.instance.eventPopupRecordDao().deleteAll()
}
