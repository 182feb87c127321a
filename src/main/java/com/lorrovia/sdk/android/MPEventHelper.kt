/*
 * Turns a Retrofit call and its outcome into a flat JSONObject of Sdk_API* keys, and forwards such
 * objects to MPAnalyticsManager as API error, failure or success events. Each field is added in
 * its own try block, so one failing lookup leaves the rest in place. No method here throws
 * JSONException to its caller. The second buildHttpParams overload lets a caller supply the
 * request body text directly.
 */
package com.lorrovia.sdk.android

import android.text.TextUtils

import com.lorrovia.sdk.android.common.Common

import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call

object MPEventHelper {

    /**
     * A null call skips all request keys, but the response and code are still added. If
     * call.request() throws, the empty object is returned at once, without the response keys.
     */
    fun buildHttpParams(call: Call<*>?, responseCode: Int?, response: String?): JSONObject {
        val params = JSONObject()
        if (call != null) {
            val request: Request
            try {
                request = call.request()
            } catch (e: JSONException) {
                e.printStackTrace()
                return params
            } catch (e: Exception) {
                e.printStackTrace()
                return params
            }

            try {
                params.put("Sdk_APIHttpRequestHeader", request.headers().toString())
            } catch (ignore: Exception) {
            }

            try {
                params.put("Sdk_APIUrl", request.url().toString())
            } catch (ignore: Exception) {
            }

            try {
                params.put("Sdk_APIHttpRequestMethod", request.method())
                // The body key is written only for non-GET methods that have a body, as text from
                // Common.objectToString.
                if (request.method() != "GET") {
                    if (request.body() != null) {
                        params.put("Sdk_APIHttpRequestBody", Common.objectToString(request.body()))
                    }
                }
            } catch (ignore: Exception) {
            }
        }
        try {
            // An empty response string is left out, so a missing key and an empty body look the
            // same to the event consumer.
            if (response != null && !TextUtils.isEmpty(response)) {
                params.put("Sdk_APIHttpResponse", response)
            }

            if (responseCode != null) {
                params.put("Sdk_APIHttpResponseCode", responseCode)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return params
    }

    /**
     * Only JSONException is caught here. Other exceptions from the tracker reach the caller.
     */
    fun publishApiErrorEvent(
        connectionDetails: ConnectionDetails?,
        jsonObject: JSONObject?,
        code: Int,
        message: String?
    ) {
        try {
            MPAnalyticsManager.trackApiErrorEvent(connectionDetails, jsonObject, code, message)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun publishApiFailureEvent(
        connectionDetails: ConnectionDetails?,
        jsonObject: JSONObject?,
        code: Int,
        message: String?
    ) {
        try {
            MPAnalyticsManager.trackApiFailureEvent(connectionDetails, jsonObject, code, message)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Success events carry no code or message, only the connection details and the built
     * parameters.
     */
    fun publishApiSuccessEvent(
        connectionDetails: ConnectionDetails?,
        jsonObject: JSONObject?
    ) {
        try {
            MPAnalyticsManager.trackApiSuccessEvent(connectionDetails, jsonObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Adds the same keys as the other overload. A non-empty params string, however, becomes
     * Sdk_APIHttpRequestBody for any method, GET included, in place of the request body.
     */
    fun buildHttpParams(
        call: Call<*>?, responseCode: Int?, params: String?,
        response: String?
    ): JSONObject {
        val jsonParam = JSONObject()
        if (call != null) {
            val request: Request
            try {
                request = call.request()
            } catch (e: JSONException) {
                e.printStackTrace()
                return jsonParam
            } catch (e: Exception) {
                e.printStackTrace()
                return jsonParam
            }

            try {
                jsonParam.put("Sdk_APIHttpRequestHeader", request.headers().toString())
            } catch (ignore: Exception) {
            }

            try {
                jsonParam.put("Sdk_APIUrl", request.url().toString())
            } catch (ignore: Exception) {
            }

            try {
                jsonParam.put("Sdk_APIHttpRequestMethod", request.method())
            } catch (ignore: Exception) {
            }

            try {
                // Example: params {"a":1} with a POST call stores that string. Null or empty
                // params with a POST fall back to the serialized OkHttp body.
                if (!TextUtils.isEmpty(params)) {
                    jsonParam.put("Sdk_APIHttpRequestBody", params)
                } else {
                    if (request.method() != "GET") {
                        if (request.body() != null) {
                            jsonParam.put(
                                "Sdk_APIHttpRequestBody",
                                Common.objectToString(request.body())
                            )
                        }
                    }
                }
            } catch (ignore: Exception) {
            }
        }
        try {
            if (response != null && !TextUtils.isEmpty(response)) {
                jsonParam.put("Sdk_APIHttpResponse", response)
            }

            if (responseCode != null) {
                jsonParam.put("Sdk_APIHttpResponseCode", responseCode)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonParam
    }

}
