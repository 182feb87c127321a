/*
 * Stand-in for React Native's bridge, whose native libraries can't load on this JVM: only the
 * types and members the module uses. Maps and arrays hold plain collections, and every event a
 * module emits goes to the handler that the host set on the context.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

interface JavaScriptModule

interface NativeModule {
    fun getName(): String
}

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

class WritableMap : LinkedHashMap<String, Any?>() {
    fun putString(key: String, value: String?) {
        put(key, value)
    }

    fun putMap(key: String, value: WritableMap?) {
        put(key, value)
    }
}

class WritableArray : ArrayList<Any?>() {
    fun pushMap(map: WritableMap?) {
        add(map)
    }
}

object Arguments {
    @JvmStatic
    fun createMap() = WritableMap()

    @JvmStatic
    fun createArray() = WritableArray()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    /** The host's JS side: receives each event a module emits. */
    var jsEventHandler: (eventName: String, data: Any?) -> Unit = { _, _ -> }

    fun <T : JavaScriptModule> getJSModule(moduleInterface: Class<T>): T =
        moduleInterface.cast(RCTDeviceEventEmitter { eventName, data -> jsEventHandler(eventName, data) })
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    open fun getConstants(): Map<String, Any?>? = null
}
