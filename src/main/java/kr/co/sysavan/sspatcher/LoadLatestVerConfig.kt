/*
 * Reads the latest version config file and stores its parsed form in SSPatcher.latestVerConfig.
 */
package kr.co.sysavan.sspatcher

import java.io.File
import kr.co.sysavan.sscore.ktx.readTextSafe
import kr.co.sysavan.sspatcher.vo.VersionConfig

/**
 * 최신버전 설정파일을 읽어 [SSPatcher.latestVerConfig]를 설정합니다.
 */
internal class LoadLatestVerConfig(private val file:File) {

    fun execute() {
        // If the file cannot be read, an empty string is parsed instead.
        SSPatcher.latestVerConfig = VersionConfig.parse(file.readTextSafe() ?: "")
    }

}
