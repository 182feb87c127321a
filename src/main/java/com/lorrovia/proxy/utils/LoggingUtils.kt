/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.lorrovia.proxy.utils

import android.util.Log

object LoggingUtils {
    private const val TAG = "AtomProxy"

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
