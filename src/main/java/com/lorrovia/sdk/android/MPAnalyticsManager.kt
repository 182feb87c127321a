/*
 * Stand-in for the analytics service, which is not rebuilt here: each event is written to the log
 * with its properties, to which the connection details and, where given, the code and message are
 * added.
 */
package com.lorrovia.sdk.android

import android.util.Log

import org.json.JSONObject

object MPAnalyticsManager {
    private const val TAG = "MPAnalytics"

    fun trackApiErrorEvent(connectionDetails: ConnectionDetails?, jsonObject: JSONObject?, code: Int, message: String?) {
        log("Sdk_APIError", properties(connectionDetails, jsonObject).put("Sdk_ErrorCode", code).put("Sdk_ErrorMessage", message))
    }

    fun trackApiFailureEvent(connectionDetails: ConnectionDetails?, jsonObject: JSONObject?, code: Int, message: String?) {
        log("Sdk_APIFailure", properties(connectionDetails, jsonObject).put("Sdk_ErrorCode", code).put("Sdk_ErrorMessage", message))
    }

    fun trackApiSuccessEvent(connectionDetails: ConnectionDetails?, jsonObject: JSONObject?) {
        log("Sdk_APISuccess", properties(connectionDetails, jsonObject))
    }

    private fun properties(connectionDetails: ConnectionDetails?, jsonObject: JSONObject?): JSONObject =
        JSONObject(jsonObject?.toString() ?: "{}")
            .put("Sdk_SessionId", connectionDetails?.sessionId)
            .put("Sdk_Protocol", connectionDetails?.protocol?.protocol)
            .put("Sdk_Country", connectionDetails?.country)

    private fun log(event: String, properties: JSONObject) {
        Log.i(TAG, "$event $properties")
    }
}
