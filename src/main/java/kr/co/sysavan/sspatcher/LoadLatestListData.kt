package kr.co.sysavan.sspatcher

import java.io.File
import kr.co.sysavan.sspatcher.vo.ListData

/**
 * 최신버전의 목록 데이터를 리스트 로드하여 [SSPatcher.latestListData]에 설정합니다.
 */
internal class LoadLatestListData(private val file:File) {

    fun execute() {
        // Replaces the shared list data; nothing here checks whether parsing succeeded.
        SSPatcher.latestListData = ListData.parse(file)
    }

}
