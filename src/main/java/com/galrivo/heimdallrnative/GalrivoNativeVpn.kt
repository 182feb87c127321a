/*
 * Exposes a VPN SDK manager to JavaScript as a React Native native module. The companion `init`
 * builds the SDK configuration and stores the manager when the SDK's initialization callback
 * fires. Every bridge method dereferences that stored manager with `!!`, so `init` must have
 * completed before JS calls `setup` or anything else. State-listener callbacks forward connecting,
 * connected and disconnected as `didStateChanged` events, and some failures as `error` events,
 * through the device event emitter. Query methods turn SDK callbacks into promise results built
 * from WritableMap and WritableArray. `removeProfile` and `onDisconnected` share the
 * `isWaitingRemoveProfile` flag so that teardown waits until the tunnel is down.
 */
package com.galrivo.heimdallrnative

import android.app.Application
import android.graphics.Color
import android.util.Log
import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.exceptions.AtomValidationException
import com.lorrovia.core.models.AtomConfiguration
import com.lorrovia.core.models.AtomNotification
import com.lorrovia.core.models.Country
import com.lorrovia.core.models.Location
import com.lorrovia.core.models.Protocol
import com.lorrovia.sdk.android.AtomManager
import com.lorrovia.sdk.android.ConnectionDetails
import com.lorrovia.sdk.android.VPNProperties
import com.lorrovia.sdk.android.VPNStateListener
import com.lorrovia.sdk.android.data.callbacks.Callback
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Date

/**
 * Serves as both the bridge module and the SDK state listener; it receives state callbacks only
 * between `setup`, which registers it, and a completed `removeProfile`, which unregisters it.
 */
class GalrivoNativeVpn(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  VPNStateListener {

  /**
   * The `state` strings are what JS receives in `didStateChanged` events and from
   * `getCurrentConnectionState`; `getConstants` publishes this name-to-string mapping.
   */
  enum class ConnectionState(val state: String) {
    CONNECTING("Connecting"),
    CONNECTED("Connected"),
    DISCONNECTED("Disconnected")
  }

  companion object {
    private const val TAG: String = "GalrivoNativeVpn"
    /**
     * Shared by all module instances and null until the `init` callback has run; each bridge
     * method uses `!!` on it, so calling one earlier throws NullPointerException.
     */
    var atomManager: AtomManager? = null
    /**
     * Set when `removeProfile` is called while the VPN is not disconnected, and cleared once
     * teardown runs. Only `onDisconnected(ConnectionDetails)` reads it; the Boolean overload does
     * not.
     */
    private var isWaitingRemoveProfile = false
    private const val FOREGROUND_NOTIFICATION_ID: Int = 4455

    /**
     * JS subscribes to these event names on the device event emitter; each payload is a plain
     * string.
     */
    private const val EVENT_ON_STATE_CHANGED = "didStateChanged"
    private const val EVENT_ON_ERROR = "error"

    /**
     * Must be called with the application and key before any bridge method; it does not return the
     * manager, which arrives later through the callback.
     */
    fun init(applicationContext: Application, key: String) {
      val atomConfigBuilder: AtomConfiguration.Builder = AtomConfiguration.Builder(key)
      atomConfigBuilder.setVpnInterfaceName(applicationContext.packageName)

      val channelId: String = applicationContext.packageName
      // `getIdentifier` looks up a drawable named `ic_icon` in the app's own package and returns 0
      // when none exists; that id is passed unchanged to the notification builder.
      val resourceIconId: Int = applicationContext.resources.getIdentifier(
        "ic_icon", "drawable", applicationContext.packageName
      )
      val iconColor: Int = Color.GRAY
      val atomNotification: AtomNotification = AtomNotification
        .Builder(FOREGROUND_NOTIFICATION_ID, channelId, resourceIconId, iconColor)
        .build()

      atomConfigBuilder.setNotification(atomNotification)
      val atomConfiguration: AtomConfiguration = atomConfigBuilder
        .build()

      // Only AtomValidationException is caught, and it is just printed, so a rejected
      // configuration leaves `atomManager` null for the rest of the process.
      try {
        AtomManager.initialize(
          applicationContext,
          atomConfiguration
        ) { atomManager ->
          Log.d(TAG, "onInitialized")
          // The `Companion.` qualifier is needed because the lambda parameter has the same name
          // and would otherwise shadow the field.
          Companion.atomManager = atomManager
        }
      } catch (e: AtomValidationException) {
        e.printStackTrace()
      }
    }
  }

  /**
   * JS reaches this module under this name, for example `NativeModules.GalrivoNativeVpn`.
   */
  override fun getName(): String {
    return TAG
  }

  /**
   * Maps the SDK's status strings to the JS-facing strings. Any status other than the three listed
   * falls back to "Disconnected", so JS never receives a fourth value.
   */
  private fun convertAtomVpnStatusToConnectionState(vpnStatus: String): String {
    return when (vpnStatus) {
      "CONNECTING" -> ConnectionState.CONNECTING.state
      "CONNECTED" -> ConnectionState.CONNECTED.state
      "DISCONNECTED" -> ConnectionState.DISCONNECTED.state
      else -> ConnectionState.DISCONNECTED.state
    }
  }

  /**
   * Produces `{CONNECTION_STATE: {CONNECTING: "Connecting", CONNECTED: "Connected", DISCONNECTED:
   * "Disconnected"}}`, which React Native exposes as constants on the module.
   */
  override fun getConstants(): MutableMap<String, Map<String, String>?> {
    val connectionState: HashMap<String, String> = hashMapOf()

    for (sessionState in ConnectionState.values()) {
      connectionState[sessionState.name] = sessionState.state
    }

    val constants: HashMap<String, Map<String, String>?> = hashMapOf()
    constants["CONNECTION_STATE"] = connectionState

    return constants
  }

  override fun onConnecting() {
    Log.d(TAG, "onConnecting")
    sendEventToJs(EVENT_ON_STATE_CHANGED, ConnectionState.CONNECTING.state)
  }

  /**
   * Both `onConnecting` overloads emit the same payload, so JS sees no difference whichever one
   * the SDK calls.
   */
  override fun onConnecting(vpnProperties: VPNProperties?, atomConfiguration: AtomConfiguration?) {
    Log.d(TAG, "onConnecting with properties")
    sendEventToJs(EVENT_ON_STATE_CHANGED, ConnectionState.CONNECTING.state)
  }

  override fun onConnected() {
    Log.d(TAG, "onConnect")
    sendEventToJs(EVENT_ON_STATE_CHANGED, ConnectionState.CONNECTED.state)
  }

  /**
   * Logs session and user details, but sends only the state string to JS.
   */
  override fun onConnected(connectionDetails: ConnectionDetails?) {
    Log.d(
      TAG,
      "onConnect with details, session id: ${connectionDetails?.sessionId}, protocol: ${connectionDetails?.protocol?.protocol}, country: ${connectionDetails?.country}, city: ${connectionDetails?.city?.name}, username: ${connectionDetails?.username}"
    )
    sendEventToJs(EVENT_ON_STATE_CHANGED, ConnectionState.CONNECTED.state)
  }

  /**
   * The Boolean is only logged; this overload does not finish a pending `removeProfile`.
   */
  override fun onDisconnected(b: Boolean) {
    Log.d(TAG, "onDisconnected: $b")
    sendEventToJs(EVENT_ON_STATE_CHANGED, ConnectionState.DISCONNECTED.state)
  }

  override fun onDisconnected(connectionDetails: ConnectionDetails?) {
    Log.d(TAG, "onDisconnected with details")
    sendEventToJs(EVENT_ON_STATE_CHANGED, ConnectionState.DISCONNECTED.state)
    // Completes a deferred `removeProfile`. The second call reads the status again; if it is now
    // DISCONNECTED, it unregisters the listener and unbinds the service.
    if (isWaitingRemoveProfile) {
      removeProfile()
    }
  }

  /**
   * Redialing is only logged; JS gets no event, so it keeps the last state it was sent.
   */
  override fun onRedialing(e: AtomException?, connectionDetails: ConnectionDetails?) {
    Log.d(TAG, "onRedialing")
    e?.printStackTrace()
  }

  /**
   * JS receives only a fixed short message; the exception details go to the stack trace print.
   */
  override fun onDialError(e: AtomException?, connectionDetails: ConnectionDetails?) {
    Log.d(TAG, "onDialError")
    e?.printStackTrace()
    sendEventToJs(EVENT_ON_ERROR, "dial error")
  }

  override fun onUnableToAccessInternet(e: AtomException?, connectionDetails: ConnectionDetails?) {
    Log.d(TAG, "onUnableToAccessInternet")
    e?.printStackTrace()
    sendEventToJs(EVENT_ON_ERROR, "unable to access internet")
  }

  /**
   * Traffic statistics are ignored.
   */
  override fun onPacketsTransmitted(inData: String?, outData: String?, inSpeed: String?, outSpeed: String?) {
  }

  /**
   * Raw SDK state strings are only logged; JS events come from the specific callbacks above.
   */
  override fun onStateChange(state: String) {
    Log.d(TAG, "onStateChange: $state")
  }

  private fun sendEventToJs(eventName: String, message: String) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, message)
  }

  /**
   * Registers this instance for state callbacks and binds the IKEv state service, then resolves
   * `true` right away without waiting for any SDK result.
   */
  @ReactMethod
  fun setup(promise: Promise) {
    AtomManager.addVPNStateListener(this)
    atomManager!!.bindIKEVStateService(reactApplicationContext)
    promise.resolve(true)
  }

  @ReactMethod
  fun authenticate(userUuid: String) {
    // Fire-and-forget: JS gets no promise or event to confirm the UUID was accepted.
    atomManager!!.setUUID(userUuid)
  }

  /**
   * Three cases. DISCONNECTED tears down immediately and clears the flag. CONNECTED calls
   * `disconnect`, and any other status calls `cancel`; both set the flag. For example, from
   * CONNECTING it sets the flag and cancels; when `onDisconnected(details)` arrives, this method
   * runs again, sees DISCONNECTED and unregisters. After that, no state events reach JS until
   * `setup` runs again.
   */
  @ReactMethod
  fun removeProfile() {
    val status: String = atomManager!!.getCurrentVpnStatus(reactApplicationContext)
    if (status == "DISCONNECTED") {
      isWaitingRemoveProfile = false
      AtomManager.removeVPNStateListener(this)
      atomManager!!.unBindIKEVStateService(reactApplicationContext)
    } else {
      isWaitingRemoveProfile = true
      if (status == "CONNECTED") {
        atomManager!!.disconnect(reactApplicationContext)
      } else {
        atomManager!!.cancel(reactApplicationContext)
      }
    }
  }

  /**
   * Runs synchronously on the JS thread, so JS gets the string as a direct return value rather
   * than a promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getCurrentConnectionState(): String {
    val currentStatus: String = atomManager!!.getCurrentVpnStatus(reactApplicationContext)
    return convertAtomVpnStatusToConnectionState(currentStatus)
  }

  @ReactMethod
  fun getProtocolList(promise: Promise) {
    // Resolves an array of `{name, protocol}` maps. An empty list resolves an empty array. Both
    // the error and network-error paths reject with the same code.
    atomManager!!.getProtocols(object : CollectionCallback<Protocol> {
      override fun onSuccess(protocols: List<Protocol>) {
        Log.d(TAG, "get protocol list success, count: ${protocols.size}")

        val protocolList: WritableArray = Arguments.createArray()
        for (protocol: Protocol in protocols) {
          val protocolMap: WritableMap = Arguments.createMap()
          protocolMap.putString("name", protocol.name)
          protocolMap.putString("protocol", protocol.protocol)
          protocolList.pushMap(protocolMap)
        }
        promise.resolve(protocolList)
      }

      override fun onError(e: AtomException?) {
        e?.printStackTrace()
        // Each query has its own reject code: 25010 protocols, 25020 both country lists, 25030
        // recommended location, 25040 connected location, 25050 last connection details.
        promise.reject("25010", "cannot to get protocol list")
      }

      override fun onNetworkError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25010", "cannot to get protocol list")
      }
    })
  }

  @ReactMethod
  fun getCountryList(promise: Promise) {
    atomManager!!.getCountries(object : CollectionCallback<Country> {
      override fun onSuccess(countries: List<Country>) {
        Log.d(TAG, "get country list success, count: ${countries.size}")

        val countryList: WritableArray = Arguments.createArray()
        // Each country becomes a `{name, country}` map, in the order the SDK returned.
        for (country: Country in countries) {
          val countryMap: WritableMap = Arguments.createMap()
          countryMap.putString("name", country.name)
          countryMap.putString("country", country.country)
          countryList.pushMap(countryMap)
        }
        promise.resolve(countryList)
      }

      override fun onError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25020", "cannot to get country list")
      }

      override fun onNetworkError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25020", "cannot to get country list")
      }
    })
  }

  @ReactMethod
  fun getOptimizedCountryList(promise: Promise) {
    // Same result shape and reject code as `getCountryList`, so JS cannot tell the two failures
    // apart by code. Latency is logged but not sent to JS.
    atomManager!!.getOptimizedCountries(object : CollectionCallback<Country> {
      override fun onSuccess(countries: List<Country>) {
        Log.d(TAG, "get optimized country list success, count: ${countries.size}")

        val countryList: WritableArray = Arguments.createArray()
        for (country: Country in countries) {
          Log.d(TAG, "country: ${country.country}, latency: ${country.latency}")
          val countryMap: WritableMap = Arguments.createMap()
          countryMap.putString("name", country.name)
          countryMap.putString("country", country.country)
          countryList.pushMap(countryMap)
        }
        promise.resolve(countryList)
      }

      override fun onError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25020", "cannot to get optimized country list")
      }

      override fun onNetworkError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25020", "cannot to get optimized country list")
      }
    })
  }

  @ReactMethod
  fun getRecommendedLocation(promise: Promise) {
    atomManager!!.getRecommendedLocation(object : Callback<Location?> {
      // A null location still resolves, giving `{country: {name: null, country: null}, city:
      // {name: null, city: null}}`.
      override fun onSuccess(location: Location?) {
        Log.d(
          TAG,
          "get recommended location success, country: ${location?.country?.country}, city: ${location?.city?.name}"
        )

        val country: WritableMap = Arguments.createMap()
        country.putString("name", location?.country?.name)
        country.putString("country", location?.country?.country)

        val city: WritableMap = Arguments.createMap()
        city.putString("name", location?.city?.name)
        // Both keys of the city map carry the city name.
        city.putString("city", location?.city?.name)

        val map: WritableMap = Arguments.createMap()
        map.putMap("country", country)
        map.putMap("city", city)

        promise.resolve(map)
      }

      override fun onError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25030", "cannot to get recommended location")
      }

      override fun onNetworkError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25030", "cannot to get recommended location")
      }
    })
  }

  @ReactMethod
  fun getConnectedLocation(promise: Promise) {
    atomManager!!.getConnectedLocation(object : Callback<Location?> {
      override fun onSuccess(location: Location?) {
        Log.d(
          TAG,
          "get connected location success, country: ${location?.country?.country}, city: ${location?.city?.name}, protocol: ${atomManager!!.connectionDetails.protocol?.protocol}"
        )

        val country: WritableMap = Arguments.createMap()
        country.putString("name", location?.country?.name)
        country.putString("country", location?.country?.country)

        val city: WritableMap = Arguments.createMap()
        city.putString("name", location?.city?.name)
        city.putString("city", location?.city?.name)

        val map: WritableMap = Arguments.createMap()
        map.putMap("country", country)
        map.putMap("city", city)

        promise.resolve(map)
      }

      override fun onError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25040", "cannot to get connected location")
      }

      override fun onNetworkError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25040", "cannot to get connected location")
      }
    })
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getConnectedIp(): String {
    // Synchronous call; the IP string is returned exactly as the SDK gives it.
    return atomManager!!.getConnectedIp(reactApplicationContext)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getConnectedTimeMs(): Double {
    // Returns epoch milliseconds as a Double because the bridge has no long type; for example,
    // `Date(1500)` gives 1500.0, and a null date gives 0.0.
    val date: Date? = atomManager!!.getConnectedTime(reactApplicationContext)
    return date?.time?.toDouble() ?: 0.0
  }

  @ReactMethod
  fun getLastConnectionDetails(promise: Promise) {
    Log.d(TAG, "get last connection details start")
    atomManager!!.getLastConnectionDetails(object : Callback<ConnectionDetails?> {

      // A null result still resolves, as a map whose `country`, `city` and `protocol` are all
      // null.
      override fun onSuccess(connectionDetails: ConnectionDetails?) {
        Log.d(
          TAG,
          "get last connection details success, country: ${connectionDetails?.country}, city: ${connectionDetails?.city?.name}, protocol: ${connectionDetails?.protocol?.protocol}"
        )

        val connectionDetailsMap: WritableMap = Arguments.createMap()
        connectionDetailsMap.putString("country", connectionDetails?.country)
        connectionDetailsMap.putString("city", connectionDetails?.city?.name)
        connectionDetailsMap.putString("protocol", connectionDetails?.protocol?.protocol)
        promise.resolve(connectionDetailsMap)
      }

      override fun onError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25050", "cannot to get last connection details ")
      }

      override fun onNetworkError(e: AtomException?) {
        e?.printStackTrace()
        promise.reject("25050", "cannot to get last connection details ")
      }
    })
  }

  @ReactMethod
  fun connect(countryName: String, protocolName: String?) {
    // This method returns nothing, so JS learns the outcome only through the didStateChanged and
    // error events; a failure to start is printed and sent as an error event.
    try {
      // Only the country code is set on the Country; the SDK receives no other country fields from
      // here.
      val country: Country = Country()
      country.country = countryName

      var protocol: Protocol? = null
      // A null or empty protocol name leaves `protocol` null in the builder call.
      if (!protocolName.isNullOrEmpty()) {
        protocol = Protocol()
        protocol.protocol = protocolName
      }

      Log.d(TAG, "to connect with country: ${country.country}, protocol: ${protocol?.protocol}")
      val vpnPropertiesBuilder: VPNProperties.Builder = VPNProperties.Builder(country, protocol)
      // Both options are always enabled, whether or not JS named a protocol.
      vpnPropertiesBuilder.useLastSuccessfulDialedProtocol(true)
      vpnPropertiesBuilder.enableProtocolSwitch(true)
      val vpnProperties: VPNProperties = vpnPropertiesBuilder.build()
      atomManager!!.connect(reactApplicationContext, vpnProperties)
    } catch (validException: AtomValidationException) {
      validException.printStackTrace()
      sendEventToJs(EVENT_ON_ERROR, "connect error")
    } catch (e: Exception) {
      e.printStackTrace()
      sendEventToJs(EVENT_ON_ERROR, "connect error")
    }
  }

  @ReactMethod
  fun cancel() {
    // Neither `cancel` nor `disconnect` sets `isWaitingRemoveProfile`; they only change the
    // connection, and the result reaches JS through the state events.
    atomManager!!.cancel(reactApplicationContext)
  }

  @ReactMethod
  fun disconnect() {
    atomManager!!.disconnect(reactApplicationContext)
  }
}
