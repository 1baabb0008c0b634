/*
 * Downloads the element only when PatcherDownloader reports it missing or invalid.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.vo.DownloadElement

/**
 * 아직 다운로드 되어있지 않은경우 다운로드를 수행한다.
 */
internal class DownloadIfMissing(private val element: DownloadElement) {

    suspend fun execute() {
        // A valid existing file is left untouched.
        if (!PatcherDownloader.isExistAndValid(element)) {
            PatcherDownloader.download(element)
        }
    }

}
