/*
 * The SDK's entry point: reads the provider's inventory and location lookup from its API, dials
 * the VPN through the device's VPN engine, and reports state changes to the registered listeners
 * while the state service is bound. The API's base URL is the system property lorrovia.api.url.
 */
package com.lorrovia.sdk.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import com.google.gson.Gson
import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.exceptions.AtomValidationException
import com.lorrovia.core.models.AtomConfiguration
import com.lorrovia.core.models.City
import com.lorrovia.core.models.Country
import com.lorrovia.core.models.Location
import com.lorrovia.core.models.Protocol
import com.lorrovia.proxy.AtomProxyManager
import com.lorrovia.proxy.utils.OfflineDataProvider
import com.lorrovia.sdk.android.data.callbacks.Callback
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback
import com.lorrovia.sdk.android.utb.PingSession
import com.lorrovia.sdk.android.utb.SessionUTBChecker
import com.pingchecker.event.PingListener
import com.pingchecker.event.UtbPingHostType
import com.pingchecker.ping.Ping
import com.pingchecker.ping.PingConfiguration
import com.pingchecker.ping.model.PingResult
import com.pingchecker.ping.model.UtbPingsStats

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import stubs.vpn.VpnTunnel

import java.io.IOException
import java.util.Date
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

/**
 * Built only through initialize; per-connection state sits in the fields below and is changed
 * under synchronized(this), while the listeners live in the companion.
 */
class AtomManager private constructor(private val configuration: AtomConfiguration, baseUrl: String) {

    private val gson = Gson()
    private val offlineDataProvider = OfflineDataProvider()
    /**
     * Lazy, so the preferences are opened on first read or write, not while the instance is built.
     */
    private val preferences by lazy { OfflineDataProvider.getSharedPreferences(PREFERENCES_NAME) }
    /**
     * The interceptor adds the secret key header to every request, and Gson converts bodies both
     * ways.
     */
    private val api: InventoryApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header(SECRET_KEY_HEADER, configuration.secretKey).build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(InventoryApi::class.java)

    /**
     * Set by setUUID; connect refuses to start while it is null or empty, and dial stores it as
     * the username.
     */
    private var uuid: String? = null
    /**
     * Until bindIKEVStateService sets it, notifyListeners drops every event, so state changes made
     * before binding reach no listener.
     */
    private var isBound = false

    /**
     * Written only inside synchronized(this); volatile so lock-free reads such as cancel,
     * disconnect and the getters see the latest value.
     */
    @Volatile
    private var status = DISCONNECTED

    /** The dial in progress; cancel clears it, which tells the dialing thread to drop its work. */
    @Volatile
    private var dialAttempt: Any? = null
    /**
     * The open tunnel while CONNECTED; endConnection closes and clears it.
     */
    private var tunnel: VpnTunnel? = null
    /**
     * At most one is held: startConnectivityCheck stores a checker only while none is set.
     */
    private var utbChecker: SessionUTBChecker? = null
    private var connectedLocation: Location? = null

    /**
     * Replaced at each connect; dial fills the new object, and once the dial succeeds it is also
     * saved as JSON.
     */
    var connectionDetails = ConnectionDetails()
        private set

    fun bindIKEVStateService(context: Context) {
        isBound = true
        // Binding replays the current status to every listener at once.
        notifyListeners { onStateChange(status) }
    }

    fun unBindIKEVStateService(context: Context) {
        // Listeners stay registered; they just stop receiving events until the next bind.
        isBound = false
    }

    fun setUUID(uuid: String) {
        this.uuid = uuid
    }

    fun getCurrentVpnStatus(context: Context): String = status

    /**
     * Returns an empty string, not null, when not connected or when no server IP was recorded.
     */
    fun getConnectedIp(context: Context): String =
        if (status == CONNECTED) connectionDetails.serverIP.orEmpty() else ""

    fun getConnectedTime(context: Context): Date? =
        if (status == CONNECTED) connectionDetails.connectedTime else null

    fun getProtocols(callback: CollectionCallback<Protocol>) = request(callback) {
        execute(api.getProtocols()).map { Protocol(it.name, it.protocol) }
    }

    fun getCountries(callback: CollectionCallback<Country>) = request(callback) {
        inventoryCountries().map { it.toCountry() }
    }

    /**
     * Pings each data center once; a country's latency is its best reachable data center, and
     * countries none of whose data centers answered come last.
     */
    fun getOptimizedCountries(callback: CollectionCallback<Country>) = request(callback) {
        // Runs on the request thread and pings data centers one after another, each waiting for
        // its result.
        val countries = inventoryCountries()
        for (dataCenter in countries.flatMap { it.dataCentersMapping.orEmpty() }) {
            val stats = pingOnce(pingConfiguration(dataCenter))
            // A data center that got no packet back counts as unreachable; its average time is
            // still stored but is not used below.
            dataCenter.reachable = stats.packetsReceived > 0
            dataCenter.responseTime = stats.roundTripTimeAvg.toInt()
        }
        for (country in countries) {
            // Example: data centers at 40 ms and 25 ms plus one unreachable give 25; a country
            // with none reachable gets 0.
            country.latency = country.dataCentersMapping.orEmpty().filter { it.reachable }.minOfOrNull { it.responseTime } ?: 0
        }
        // Reachable countries sort first (false before true), then by ascending latency; e.g.
        // reachable 25, reachable 60, then unreachable 0.
        countries
            .sortedWith(compareBy({ it.dataCentersMapping.orEmpty().none { dc -> dc.reachable } }, { it.latency }))
            .map { it.toCountry() }
    }

    fun getRecommendedLocation(callback: Callback<Location?>) = request(callback) {
        val response = execute(api.getLocation())
        // City is always created, with a null name when the answer has no city; a missing country
        // leaves it null.
        Location(response.country?.toCountry(), City(response.city?.name))
    }

    fun getConnectedLocation(callback: Callback<Location?>) {
        // Answers synchronously on the caller's thread, unlike the API-backed calls.
        callback.onSuccess(if (status == CONNECTED) connectedLocation else null)
    }

    fun getLastConnectionDetails(callback: Callback<ConnectionDetails?>) {
        // Reads the saved JSON each time; null until a dial has succeeded.
        callback.onSuccess(lastConnectionDetails())
    }

    fun connect(context: Context, vpnProperties: VPNProperties) {
        if (uuid.isNullOrEmpty()) {
            // Thrown on the caller's thread, before any state change or event.
            throw AtomValidationException("UUID is required before connecting")
        }
        // A fresh token for this attempt; a later connect or endConnection replaces or clears
        // dialAttempt, and dial compares against it to drop stale work.
        val attempt = Any()
        synchronized(this) {
            dialAttempt = attempt
            status = CONNECTING
            // A new object, so the new dial doesn't overwrite details already handed to listeners
            // for an earlier connection.
            connectionDetails = ConnectionDetails()
        }
        notifyListeners {
            onStateChange(CONNECTING)
            onConnecting(vpnProperties, configuration)
        }
        // Listeners run synchronously above and may call cancel, which clears dialAttempt; in that
        // case no dial thread starts.
        if (dialAttempt === attempt) {
            thread(isDaemon = true, name = "atom-dial") { dial(context, vpnProperties, attempt) }
        }
    }

    fun cancel(context: Context) {
        // Acts only while CONNECTING; cancel once connected does nothing, just as disconnect does
        // nothing while connecting.
        if (status == CONNECTING) endConnection(context)
    }

    fun disconnect(context: Context) {
        if (status == CONNECTED) endConnection(context)
    }

    private fun dial(context: Context, vpnProperties: VPNProperties, attempt: Any) {
        // Captured once, so if a newer connect swaps connectionDetails, this attempt keeps writing
        // to its own object.
        val details = connectionDetails
        try {
            val code = vpnProperties.country.country
            // Country codes are compared ignoring case; when the API can't be reached, the list
            // comes from the saved copy.
            val country = inventoryCountries().firstOrNull { it.country.equals(code, ignoreCase = true) }
                ?: throw AtomException(0, "No country $code in the inventory")
            // Only the first data center of the country is dialed.
            val dataCenter = country.dataCentersMapping?.firstOrNull()
                ?: throw AtomException(0, "No data center in $code")
            val protocols = execute(api.getProtocols())
            // The protocol is chosen in this order: the one requested, then the last successful
            // one if reuse is enabled, then the country's recommended protocol.
            val protocolCode = vpnProperties.protocol?.protocol
                ?: lastConnectionDetails()?.protocol?.protocol?.takeIf { vpnProperties.useLastSuccessfulDialedProtocol }
                ?: country.recommendedProtocol
            var protocol = protocols.firstOrNull { it.protocol == protocolCode }
                ?: throw AtomException(0, "No protocol $protocolCode in the inventory")
            val offered = country.protocolMapping.orEmpty().map { it.protocol }
            // Fallbacks keep the protocol's own switch order, limited to protocols the country
            // offers; codes the inventory doesn't list are dropped by mapNotNull.
            val switches = ArrayDeque(protocol.protocolSwitch.orEmpty().map { it.protocol }.filter { it in offered }
                .mapNotNull { switch -> protocols.firstOrNull { it.protocol == switch } })
            details.sessionId = UUID.randomUUID().toString()
            details.country = country.country
            details.city = City(dataCenter.name)
            details.username = uuid
            var newTunnel: VpnTunnel? = null
            // Example: protocol A with fallbacks [B, C] dials A, then B if A fails, then C if B
            // fails; if C also fails, the dial throws.
            while (newTunnel == null) {
                // Set before each try, so onRedialing and onDialError report the protocol that
                // just failed.
                details.protocol = Protocol(protocol.name, protocol.protocol)
                try {
                    newTunnel = VpnTunnel.open(dataCenter.hostName.orEmpty(), protocol.defaultPortNumber)
                } catch (e: IOException) {
                    val failure = AtomException(0, "Dial with ${protocol.protocol} failed", e)
                    // Gives up when switching is off, no fallback is left, or this attempt has
                    // been cancelled or replaced.
                    if (!vpnProperties.protocolSwitch || switches.isEmpty() || dialAttempt !== attempt) throw failure
                    notifyListeners { onRedialing(failure, details) }
                    protocol = switches.removeFirst()
                }
            }
            synchronized(this) {
                // Checked under the lock so endConnection or a newer connect can't interleave; a
                // tunnel from a stale attempt is closed and nothing is reported.
                if (dialAttempt !== attempt) {
                    newTunnel.close()
                    return
                }
                tunnel = newTunnel
                dialAttempt = null
                details.serverIP = newTunnel.serverIp
                details.connectedTime = Date()
                connectedLocation = Location(country.toCountry(), details.city)
                status = CONNECTED
            }
            // Saved only after a successful dial; getLastConnectionDetails and the
            // reuse-last-protocol choice read it.
            preferences.edit().putString(KEY_LAST_CONNECTION, gson.toJson(details)).apply()
            postNotification(context, country.name)
            notifyListeners {
                onStateChange(CONNECTED)
                onConnected(details)
            }
            startConnectivityCheck(pingConfiguration(dataCenter), details)
        } catch (e: AtomException) {
            // A stale attempt's failure is dropped; only the current attempt reports onDialError
            // and then goes through endConnection, which sends DISCONNECTED.
            if (dialAttempt === attempt) {
                notifyListeners { onDialError(e, details) }
                endConnection(context)
            }
        }
    }

    private fun endConnection(context: Context) {
        val checker: SessionUTBChecker?
        synchronized(this) {
            // Clearing the attempt inside the lock makes any dial still in progress discard its
            // result.
            dialAttempt = null
            status = DISCONNECTED
            tunnel?.close()
            tunnel = null
            // The checker is taken out under the lock but stopped after the lock is released.
            checker = utbChecker
            utbChecker = null
        }
        checker?.stopAllActiveSession()
        // Cancels even when nothing was posted, e.g. after a cancelled dial.
        configuration.notification?.let { notificationManager(context).cancel(it.notificationId) }
        notifyListeners {
            onStateChange(DISCONNECTED)
            // Reports the details of the most recent connect, whether or not it connected.
            onDisconnected(connectionDetails)
        }
    }

    private fun postNotification(context: Context, countryName: String?) {
        // Without a configured notification, no channel is created and nothing is posted.
        val notification = configuration.notification ?: return
        val manager = notificationManager(context)
        // The channel id also serves as its name; Android doesn't duplicate a channel created
        // again with an existing id.
        manager.createNotificationChannel(
            NotificationChannel(notification.channelId, notification.channelId, NotificationManager.IMPORTANCE_LOW)
        )
        manager.notify(
            notification.notificationId,
            Notification.Builder(context, notification.channelId)
                .setSmallIcon(notification.iconId)
                .setColor(notification.color)
                .setContentTitle("VPN connected")
                .setContentText(countryName)
                .setOngoing(true)
                .build()
        )
    }

    private fun notificationManager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * A summary whose loss reaches the threshold means the tunnel no longer carries traffic.
     */
    private fun startConnectivityCheck(configuration: PingConfiguration, details: ConnectionDetails) {
        // Built before taking the lock, then stored and started only if still connected and no
        // checker is set; otherwise it is dropped unstarted.
        val checker = SessionUTBChecker.newInstance(
            PingSession(UTB_INTERVAL_SECONDS, UTB_REINITIATE_FACTOR, UTB_PACKET_LOSS_THRESHOLD),
            configuration
        ) { stats ->
            if (stats.packetsLoss >= UTB_PACKET_LOSS_THRESHOLD) {
                // Example: with the threshold at 50, a loss of 50 is reported and 49 is not.
                notifyListeners {
                    onUnableToAccessInternet(AtomException(0, "${stats.packetsLoss}% packets lost to ${stats.pingHost}"), details)
                }
            }
        }
        synchronized(this) {
            if (status != CONNECTED || utbChecker != null) return
            utbChecker = checker
        }
        checker.startSession()
    }

    /** A data center is pinged at its ping address, or at its host when it has none. */
    private fun pingConfiguration(dataCenter: InventoryDataCenter) = PingConfiguration(
        dataCenter.pingIpAddress ?: dataCenter.hostName.orEmpty(), PING_COUNT, PING_TIMEOUT_MS, UtbPingHostType.DATA_CENTER
    )

    private fun pingOnce(configuration: PingConfiguration): UtbPingsStats {
        // Turns the listener into a blocking call that returns once onFinish delivers the summary.
        val ping = Ping()
        val result = CompletableFuture<UtbPingsStats>()
        ping.startPing(configuration, object : PingListener {
            override fun onFinish(pingsStats: UtbPingsStats) {
                ping.stopPing()
                result.complete(pingsStats)
            }

            // Per-packet results are ignored; only the summary from onFinish is used.
            override fun onResult(pingResult: PingResult?) {}
        })
        return result.get()
    }

    private fun lastConnectionDetails(): ConnectionDetails? =
        preferences.getString(KEY_LAST_CONNECTION, null)?.let { gson.fromJson(it, ConnectionDetails::class.java) }

    /**
     * A successful answer is saved offline; when the API can't be reached, the saved list answers.
     */
    private fun inventoryCountries(): List<InventoryCountry> = try {
        // Every successful fetch overwrites the saved file.
        execute(api.getCountries()).also { offlineDataProvider.updateFile(COUNTRIES_FILE, gson.toJson(it)) }
    } catch (e: AtomException) {
        // Only an unreachable API falls back; an HTTP error answer, or no saved file, rethrows the
        // original exception.
        val saved = if (e.cause is IOException) offlineDataProvider.read(COUNTRIES_FILE) else null
        saved?.let { gson.fromJson(it, Array<InventoryCountry>::class.java).toList() } ?: throw e
    }

    /**
     * Runs a request off the caller's thread. An AtomException caused by an IOException is a
     * network error; any other is an error.
     */
    private fun <T> request(callback: Callback<T>, block: () -> T) {
        // Callbacks run on this worker thread, not on the caller's.
        thread(isDaemon = true, name = "atom-request") {
            try {
                val result = block()
                callback.onSuccess(result)
            } catch (e: AtomException) {
                if (e.cause is IOException) callback.onNetworkError(e) else callback.onError(e)
            }
        }
    }

    /**
     * Runs a call and publishes its outcome: success, error (a non-2xx answer) or failure (no
     * answer).
     */
    private fun <T> execute(call: Call<T>): T {
        val response = try {
            call.execute()
        } catch (e: IOException) {
            // Code 0 marks an attempt that got no answer.
            MPEventHelper.publishApiFailureEvent(connectionDetails, MPEventHelper.buildHttpParams(call, null, null), 0, e.message)
            throw AtomException(0, "The API can't be reached", e)
        }
        val body = response.body()
        // A successful status with no body also counts as an error and carries the HTTP code, e.g.
        // a 204 answer.
        if (!response.isSuccessful || body == null) {
            val error = response.errorBody()?.string()
            MPEventHelper.publishApiErrorEvent(connectionDetails, MPEventHelper.buildHttpParams(call, response.code(), error), response.code(), error)
            // The error body's text becomes the message and may be null.
            throw AtomException(response.code(), error)
        }
        MPEventHelper.publishApiSuccessEvent(connectionDetails, MPEventHelper.buildHttpParams(call, response.code(), gson.toJson(body)))
        return body
    }

    private fun notifyListeners(event: VPNStateListener.() -> Unit) {
        // Called from the caller's, dial and request threads; the copy-on-write set lets listeners
        // be added or removed during delivery.
        if (isBound) listeners.forEach(event)
    }

    /**
     * Copies latency, which getOptimizedCountries fills in before converting.
     */
    private fun InventoryCountry.toCountry() = Country(name, country, latency)

    companion object {
        const val API_URL_PROPERTY = "lorrovia.api.url"
        private const val SECRET_KEY_HEADER = "X-Secret-Key"
        private const val CONNECTING = "CONNECTING"
        private const val CONNECTED = "CONNECTED"
        private const val DISCONNECTED = "DISCONNECTED"
        private const val COUNTRIES_FILE = "countries.json"
        private const val PREFERENCES_NAME = "atom_connection"
        private const val KEY_LAST_CONNECTION = "last_connection_details"
        // Connectivity check settings: interval in seconds, reinitiate factor, and a loss
        // threshold in percent.
        private const val UTB_INTERVAL_SECONDS = 5
        private const val UTB_REINITIATE_FACTOR = 2
        private const val UTB_PACKET_LOSS_THRESHOLD = 50
        // Each ping sends 3 packets with a 1000 ms timeout.
        private const val PING_COUNT = 3
        private const val PING_TIMEOUT_MS = 1000

        // Held in the companion, so listeners outlive any single AtomManager and are shared by
        // every instance.
        private val listeners = CopyOnWriteArraySet<VPNStateListener>()

        /**
         * An empty secret key, or no API URL set, is an AtomValidationException.
         */
        fun initialize(application: Context, atomConfiguration: AtomConfiguration, callback: (AtomManager) -> Unit) {
            if (atomConfiguration.secretKey.isEmpty()) {
                throw AtomValidationException("secret key is required")
            }
            // Both checks run before AtomProxyManager is set up, so a failed validation leaves it
            // unchanged.
            val baseUrl = System.getProperty(API_URL_PROPERTY)
            if (baseUrl.isNullOrEmpty()) {
                throw AtomValidationException("the system property $API_URL_PROPERTY is not set")
            }
            AtomProxyManager.initialize(application)
            // The callback runs synchronously, before initialize returns.
            callback(AtomManager(atomConfiguration, baseUrl))
        }

        fun addVPNStateListener(listener: VPNStateListener) {
            listeners.add(listener)
        }

        fun removeVPNStateListener(listener: VPNStateListener) {
            listeners.remove(listener)
        }
    }
}
