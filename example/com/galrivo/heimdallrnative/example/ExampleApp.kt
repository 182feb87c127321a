/*
 * The example: plays a React Native app that uses GalrivoNativeVpn, with the provider's API
 * stand-in serving example/inventory and VPN server stand-ins at the OpenVPN ports (IKEv2's port is
 * left unserved, so the SDK switches protocol), printing what JS receives and the app's log.
 * Run: mvn -B test -Dtest=ExampleApp
 */
package com.galrivo.heimdallrnative.example

import com.galrivo.heimdallrnative.GalrivoNativeVpn
import com.lorrovia.sdk.android.AtomManager

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

import stubs.api.ProviderApiServer
import stubs.vpn.VpnServer

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        // Sends Robolectric's log output to stdout, so the SDK's and analytics log lines print
        // next to the results.
        ShadowLog.stream = System.out
        val api = ProviderApiServer(File("example/inventory"))
        val vpnServers = listOf(VpnServer("127.0.0.1", 45101), VpnServer("127.0.0.1", 45102))
        // AtomManager.initialize reads the API URL from this property and throws if it is unset,
        // so it must be set before init.
        System.setProperty(AtomManager.API_URL_PROPERTY, api.baseUrl)
        try {
            // Application.onCreate
            GalrivoNativeVpn.init(RuntimeEnvironment.getApplication(), "example-secret-key")
            val js = JsHost(RuntimeEnvironment.getApplication())
            val vpn = js.module

            println("setup: " + js.call { vpn.setup(it) })
            vpn.authenticate("example-user-uuid")
            println("getName: " + vpn.getName())
            println("getConstants: " + vpn.getConstants())
            println("getCountryList: " + js.call { vpn.getCountryList(it) })
            println("getProtocolList: " + js.call { vpn.getProtocolList(it) })
            println("getOptimizedCountryList: " + js.call { vpn.getOptimizedCountryList(it) })
            println("getRecommendedLocation: " + js.call { vpn.getRecommendedLocation(it) })

            vpn.connect("US", null)
            // Prints events until Connected or Disconnected arrives, or until a 30-second poll
            // times out and returns null, which also ends the loop.
            do {
                val event = js.nextEvent()
                println("event: $event")
            } while (event != null && event.second != "Connected" && event.second != "Disconnected")
            println("getCurrentConnectionState: " + vpn.getCurrentConnectionState())
            println("getConnectedIp: " + vpn.getConnectedIp())
            println("getConnectedTimeMs: " + vpn.getConnectedTimeMs().toLong())
            println("getConnectedLocation: " + js.call { vpn.getConnectedLocation(it) })

            vpn.disconnect()
            // Takes only one event; any further events from disconnect stay queued in js.events.
            println("event: " + js.nextEvent())
            println("getLastConnectionDetails: " + js.call { vpn.getLastConnectionDetails(it) })
            vpn.removeProfile()
            println("removeProfile: " + vpn.getCurrentConnectionState())
        } finally {
            vpnServers.forEach { it.close() }
            api.close()
        }
    }
}
