/*
 * Small helpers shared by the SDK: request body text for analytics, and logging of strings.
 */
package com.lorrovia.sdk.android.common

import android.util.Log

import okhttp3.RequestBody
import okio.Buffer

private const val TAG = "AtomSDK"

object Common {
    /**
     * The text of an OkHttp request body, read as UTF-8; null for a null body.
     */
    fun objectToString(body: RequestBody?): String? {
        if (body == null) return null
        val buffer = Buffer()
        body.writeTo(buffer)
        return buffer.readUtf8()
    }
}

fun String.logD() {
    Log.d(TAG, this)
}

fun String.logE() {
    Log.e(TAG, this)
}
