/*
 * Plays the React Native host for the example and the tests: registers the keystore stand-in,
 * creates the module through its package, and stands for JS, taking each promise's outcome and
 * each emitted event.
 */
package com.galrivo.heimdallrnative.example

import android.app.Application

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.galrivo.heimdallrnative.GalrivoNativeVpn
import com.galrivo.heimdallrnative.GalrivoNativeVpnPackage

import stubs.keystore.AndroidKeyStoreProvider

import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class JsHost(application: Application) {
    data class Rejection(val code: String, val message: String)

    val events = LinkedBlockingQueue<Pair<String, Any?>>()
    val module: GalrivoNativeVpn

    init {
        AndroidKeyStoreProvider.install()
        val context = ReactApplicationContext(application)
        context.jsEventHandler = { eventName, data -> events.add(eventName to data) }
        module = GalrivoNativeVpnPackage().createNativeModules(context).single() as GalrivoNativeVpn
    }

    /** What JS's await gives: the resolved value, or a Rejection. */
    fun call(method: (Promise) -> Unit): Any? {
        val outcome = CompletableFuture<Any?>()
        method(object : Promise {
            override fun resolve(value: Any?) {
                outcome.complete(value)
            }

            override fun reject(code: String, message: String) {
                outcome.complete(Rejection(code, message))
            }
        })
        return outcome.get(30, TimeUnit.SECONDS)
    }

    fun nextEvent(): Pair<String, Any?>? = events.poll(30, TimeUnit.SECONDS)
}
