package com.galrivo.heimdallrnative

import android.app.NotificationManager
import android.content.Context

import com.galrivo.heimdallrnative.example.JsHost
import com.lorrovia.sdk.android.AtomManager
import com.lorrovia.sdk.android.VPNStateListener

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.api.ProviderApiServer
import stubs.vpn.VpnServer

import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class GalrivoNativeVpnTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh folder and its edits
     * never touch example/inventory.
     */
    private val inventory: File = Files.createTempDirectory("inventory").toFile()
    private val servers = ArrayList<VpnServer>()
    private lateinit var api: ProviderApiServer
    private lateinit var js: JsHost

    @Before
    fun setUp() {
        // listFiles gives null when example/inventory is missing from the working directory, and
        // the !! then throws.
        File("example/inventory").listFiles()!!.forEach { it.copyTo(File(inventory, it.name)) }
        api = ProviderApiServer(inventory)
        System.setProperty(AtomManager.API_URL_PROPERTY, api.baseUrl)
        GalrivoNativeVpn.init(application, "test-key")
        js = JsHost(application)
        assertEquals(true, js.call { js.module.setup(it) })
        js.module.authenticate("user-uuid")
    }

    @After
    fun tearDown() {
        GalrivoNativeVpn.atomManager?.disconnect(application)
        // The module is itself a VPNStateListener on AtomManager's static registry; without this,
        // listeners from earlier tests would still be registered during later ones.
        AtomManager.removeVPNStateListener(js.module)
        servers.forEach { it.close() }
        api.close()
    }

    private fun startVpnServers(vararg ports: Int) = ports.forEach { servers.add(VpnServer("127.0.0.1", it)) }

    /**
     * Each expected pair must equal the next queued event, in the order given.
     */
    private fun assertEvents(vararg expected: Pair<String, String>) = expected.forEach { assertEquals(it, js.nextEvent()) }

    private fun state(state: String) = "didStateChanged" to state

    private fun unresolvableJapan() {
        val countries = File(inventory, "countries.json")
        countries.writeText(countries.readText().replace("127.0.0.3", "unresolvable.invalid"))
    }

    @Test
    fun namesConstantsAndInventoryReachJs() {
        assertEquals("GalrivoNativeVpn", js.module.getName())
        assertEquals("Connected", js.module.getConstants()["CONNECTION_STATE"]!!["CONNECTED"])
        val countries = js.call { js.module.getCountryList(it) } as List<*>
        assertEquals(listOf("US", "DE", "JP"), countries.map { (it as Map<*, *>)["country"] })
        assertEquals("Germany", (countries[1] as Map<*, *>)["name"])
        assertEquals(
            listOf(mapOf("name" to "IKEv2", "protocol" to "IKEV"), mapOf("name" to "OpenVPN TCP", "protocol" to "TCP"), mapOf("name" to "OpenVPN UDP", "protocol" to "UDP")),
            js.call { js.module.getProtocolList(it) }
        )
        assertEquals(
            mapOf("country" to mapOf("name" to "United States", "country" to "US"), "city" to mapOf("name" to "New York", "city" to "New York")),
            js.call { js.module.getRecommendedLocation(it) }
        )
        // With an empty table, the server answers 404 for the caller's address, and the module
        // rejects with code 25030.
        File(inventory, "locations.json").writeText("{}")
        assertEquals("25030", (js.call { js.module.getRecommendedLocation(it) } as JsHost.Rejection).code)
    }

    @Test
    fun countriesComeFromTheOfflineCopyWhenTheApiIsDown() {
        // This online call writes the copy in filesDir/countries.json that the calls after
        // api.close fall back on.
        val online = js.call { js.module.getCountryList(it) }
        api.close()
        assertEquals(online, js.call { js.module.getCountryList(it) })
        // Protocols are rejected with 25010 once the API is down, and countries with 25020 once
        // their offline copy is gone.
        assertEquals("25010", (js.call { js.module.getProtocolList(it) } as JsHost.Rejection).code)
        File(application.filesDir, "countries.json").delete()
        assertEquals("25020", (js.call { js.module.getCountryList(it) } as JsHost.Rejection).code)
    }

    @Test
    fun optimizedCountriesPutUnreachableDataCentersLast() {
        unresolvableJapan()
        val countries = js.call { js.module.getOptimizedCountryList(it) } as List<*>
        assertEquals("JP", (countries.last() as Map<*, *>)["country"])
        // Japan stays in the list, only moved to the end.
        assertEquals(3, countries.size)
    }

    @Test
    fun connectSwitchesProtocolAndDisconnectEnds() {
        // Without listening servers, a dial fails, as dialErrorWhenNoServerAnswers shows.
        startVpnServers(45101, 45102)
        // The shadow NotificationManager records what is posted: one notification while connected,
        // none after disconnect.
        val notifications = shadowOf(application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        js.module.connect("US", null)
        assertEvents(state("Connecting"), state("Connected"))
        assertEquals("Connected", js.module.getCurrentConnectionState())
        assertEquals("127.0.0.1", js.module.getConnectedIp())
        assertTrue(System.currentTimeMillis() - js.module.getConnectedTimeMs() < 60_000)
        assertEquals(
            mapOf("country" to mapOf("name" to "United States", "country" to "US"), "city" to mapOf("name" to "New York", "city" to "New York")),
            js.call { js.module.getConnectedLocation(it) }
        )
        assertEquals(1, notifications.allNotifications.size)

        js.module.disconnect()
        assertEvents(state("Disconnected"))
        assertEquals("", js.module.getConnectedIp())
        assertEquals(0, notifications.allNotifications.size)

        // After a fresh init, the last details still give TCP. The inventory recommends IKEV for
        // US and connect passed no protocol, so TCP shows the dial moved to another protocol.
        GalrivoNativeVpn.init(application, "test-key")
        val expected = mapOf("country" to "US", "city" to "New York", "protocol" to "TCP")
        assertEquals(expected, js.call { js.module.getLastConnectionDetails(it) })
    }

    @Test
    fun dialErrorWhenNoServerAnswers() {
        // No server is started here, so the dial fails: an error event comes between Connecting
        // and Disconnected.
        js.module.connect("JP", "UDP")
        assertEvents(state("Connecting"), "error" to "dial error", state("Disconnected"))
        assertEquals("Disconnected", js.module.getCurrentConnectionState())
    }

    @Test
    fun unableToAccessInternetWhenTheDataCenterStopsAnswering() {
        // Only port 45102 listens. The connection is made, and the error comes after Connected
        // because Japan's rewritten host no longer resolves.
        startVpnServers(45102)
        unresolvableJapan()
        js.module.connect("JP", null)
        assertEvents(state("Connecting"), state("Connected"), "error" to "unable to access internet")
    }

    @Test
    fun cancelFromOnConnectingDropsTheDial() {
        startVpnServers(45101, 45102)
        val manager = GalrivoNativeVpn.atomManager!!
        // A dynamic proxy stands in for a listener. It cancels on the two-argument onConnecting
        // and answers equals by identity, so that removeVPNStateListener can find it; every other
        // method returns null.
        val canceller = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VPNStateListener::class.java)) { proxy, method, args ->
            if (method.name == "onConnecting" && args.size == 2) manager.cancel(application)
            if (method.name == "equals") proxy === args[0] else null
        } as VPNStateListener
        AtomManager.addVPNStateListener(canceller)
        try {
            js.module.connect("DE", null)
            assertEvents(state("Connecting"), state("Disconnected"))
            // The pause lets any late event arrive, so the null poll shows that no Connected
            // follows the cancel.
            Thread.sleep(1000)
            assertNull(js.events.poll())
            assertEquals("Disconnected", js.module.getCurrentConnectionState())
        } finally {
            AtomManager.removeVPNStateListener(canceller)
        }
    }

    @Test
    fun invalidInputIsRefused() {
        js.module.connect("", null)
        assertEvents("error" to "connect error")
        // After a second init, with setup and authenticate not run again, a connect to US is
        // refused with no state events.
        GalrivoNativeVpn.init(application, "test-key")
        js.module.connect("US", null)
        assertEvents("error" to "connect error")
        assertEquals("Disconnected", js.module.getCurrentConnectionState())

        GalrivoNativeVpn.atomManager = null
        // An empty key leaves atomManager null, which is why it is cleared first.
        GalrivoNativeVpn.init(application, "")
        assertNull(GalrivoNativeVpn.atomManager)
    }
}
