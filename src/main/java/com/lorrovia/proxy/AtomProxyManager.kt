/*
 * Holds the application context for the SDK's storage helpers. AtomManager.initialize sets it up.
 */
package com.lorrovia.proxy

import android.content.Context

import java.io.File

class AtomProxyManager private constructor(val context: Context) {

    val filesDir: File
        get() = context.filesDir

    companion object {
        private var instance: AtomProxyManager? = null

        fun initialize(context: Context) {
            instance = AtomProxyManager(context.applicationContext ?: context)
        }

        @JvmStatic
        fun getInstance(): AtomProxyManager =
            instance ?: throw IllegalStateException("AtomManager is not initialized")
    }
}
