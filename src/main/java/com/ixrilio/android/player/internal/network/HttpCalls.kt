/*
 * Builds OkHttp calls on one shared client: GET calls with query parameters appended to the URL,
 * and POST calls whose body is the object serialized to JSON by GsonHelper. Both paths go through
 * requestBuilder, so every request carries a JSON Content-Type header, and each Call is returned
 * unexecuted for the caller to execute or enqueue.
 */
package com.ixrilio.android.player.internal.network

import com.ixrilio.android.player.internal.network.gson.GsonHelper
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object HttpCalls {
    val client = OkHttpClient.Builder()
        .build()

    private fun buildUrl(url: String, queryParams: Map<String, String>?): String =
        with(StringBuilder(url)) {
            // Example: url "base" with {x=1, y=2} gives "base?x=1&y=2"; a null or empty map leaves
            // the URL unchanged.
            queryParams?.keys?.forEachIndexed { i, paramName ->
                val isFirstParam = i == 0
                this.append(if (isFirstParam) "?" else "&")
                this.append(paramName)
                this.append("=")
                this.append(queryParams[paramName])
            }
            this
        }.toString()

    fun newGetCall(url: String, queryParams: Map<String, String>? = null): Call {
        val builder = requestBuilder(url, queryParams).get()
        return client.newCall(builder.build())
    }

    fun postJson(url: String, body: Any): Call {
        val request = requestBuilder(url).post(
            GsonHelper.toJson(body).toRequestBody("application/json".toMediaTypeOrNull())
        )
        return client.newCall(request.build())
    }

    private fun requestBuilder(url: String, queryParams: Map<String, String>? = null) =
        Request.Builder().url(buildUrl(url, queryParams)).addHeader("Content-Type", "application/json")
}
