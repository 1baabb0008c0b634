package kr.co.sysavan.sscore.ktx

import android.content.res.AssetManager

/** asset 파일을 UTF-8 텍스트로 읽고, 실패하면 null을 돌려줍니다. */
inline fun AssetManager.readTextSafe(fileName: String): String? {
    return try {
        open(fileName).bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        null
    }
}
