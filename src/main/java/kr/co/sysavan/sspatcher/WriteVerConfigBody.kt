/*
 * Writes the new version config body to the file and returns whether writeTextSafe succeeded.
 */
package kr.co.sysavan.sspatcher

import java.io.File
import kr.co.sysavan.sscore.ktx.writeTextSafe

/**
 * 설정파일을 쓰기
 */
internal class WriteVerConfigBody(private val file:File, private val newVerConfigBody:String) {

    /**
     * 성공여부
     */
    fun execute():Boolean {
        return file.writeTextSafe(newVerConfigBody)
    }

}
