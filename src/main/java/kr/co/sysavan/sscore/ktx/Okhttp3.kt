package kr.co.sysavan.sscore.ktx

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Parsed on every access.
 */
val OkHttpClient.mediaTypeJson: MediaType
    get() = "application/json; charset=utf-8".toMediaType()

fun OkHttpClient.createJsonRequestBody(data: JSONObject): RequestBody {
    return data.toString().toRequestBody(mediaTypeJson)
}

fun OkHttpClient.newCallGet(url: String): Call {
    return this.newCall(Request.Builder().url(url).get().build())
}

fun OkHttpClient.newCallPost(url: String, body: RequestBody): Call {
    return this.newCall(Request.Builder().url(url).post(body).build())
}

fun OkHttpClient.newCallPostWithJsonBody(url: String, jsonBody: String): Call {
    return this.newCall(Request.Builder()
                            .url(url)
                            .post(jsonBody.toRequestBody(mediaTypeJson)).build())
}

/**
 * 2xx 응답 코드가 아닌 경우 에러 처리 포함
 */
suspend fun Call.awaitSuccessfulOnly(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation {
        // Cancelling the coroutine cancels the HTTP call, which then reports through onFailure.
        cancel()
    }

    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            if (!response.isSuccessful) {
                // A non-2xx response fails the call, so its body is closed here.
                response.close()
                continuation.resumeWithException(IOException("Unexpected HTTP response: ${response.code} ${response.message}"))
                return
            }
            continuation.resume(response)
        }

        // Network errors, and the failure from cancellation itself, arrive here on the OkHttp
        // dispatcher thread.
        override fun onFailure(call: Call, e: IOException) {
            // Don't bother with resuming the continuation if it is already cancelled.
            if (continuation.isCancelled) return

            continuation.resumeWithException(e)
        }
    })
}

/**
 * Call 을 비동기로 실행하고 응답 코드와 상관없이 Response 를 반환함
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation {
        cancel()
    }

    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // Any status code, including 4xx and 5xx, resumes normally; the caller checks the code
            // and closes the body.
            continuation.resume(response)
        }

        override fun onFailure(call: Call, e: IOException) {
            // Don't bother with resuming the continuation if it is already cancelled.
            if (continuation.isCancelled) return

            continuation.resumeWithException(e)
        }
    })
}
