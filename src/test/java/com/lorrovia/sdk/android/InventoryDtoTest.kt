/*
 * Parses the example inventory and inline JSON with plain Gson into the SDK's data types. This
 * proves each field maps from its snake_case wire name, such as port_number, protocol_switch,
 * client_ip and device_type. It also checks that protocols are equal by protocol and data centers
 * by id. It runs on the plain JVM, without Robolectric.
 */
package com.lorrovia.sdk.android

import com.google.gson.Gson

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

import java.io.File

class InventoryDtoTest {
    private val gson = Gson()

    /**
     * The path is relative to the working directory, and each file holds a JSON array of T.
     */
    private fun <T> parse(file: String, type: Class<Array<T>>) = gson.fromJson(File("example/inventory/$file").readText(), type)

    @Test
    fun inventoryParsesFromItsWireNames() {
        val country = parse("countries.json", Array<InventoryCountry>::class.java)[0]
        // isSmartDialingSupported comes back as the Int 1, not a Boolean.
        assertEquals(listOf("US", 1, 40.71, "IKEV", listOf("p2p")), listOf(country.isoCode, country.isSmartDialingSupported, country.latitude, country.recommendedProtocol, country.supportedFeatures))
        assertEquals(listOf("IKEV", "TCP", "UDP"), country.protocolMapping!!.map { it.protocol })
        val dataCenter = country.dataCentersMapping!![0]
        assertEquals(listOf(11, "127.0.0.1", "127.0.0.1"), listOf(dataCenter.id, dataCenter.hostName, dataCenter.pingIpAddress))

        val protocol = parse("protocols.json", Array<InventoryProtocol>::class.java)[1]
        // isMultiPort is also an Int, and multiportRange stays the string "45101-45110".
        assertEquals(listOf(45101, 1, "45101-45110", "TCP"), listOf(protocol.defaultPortNumber, protocol.isMultiPort, protocol.multiportRange, protocol.protocol))
        assertEquals(listOf("UDP"), protocol.protocolSwitch!!.map { it.protocol })

        // client_ip sits in a nested ip object, so it is read through clientIP.clientIP.
        val location = gson.fromJson("""{"ip":{"client_ip":"203.0.113.7"},"city":{"name":"Paris"},"country":{"country":"FR"}}""", LocationResponse::class.java)
        assertEquals(listOf("203.0.113.7", "Paris", "FR"), listOf(location.clientIP!!.clientIP, location.city!!.name, location.country!!.country))

        val dns = gson.fromJson("""{"hosts":[{"host":"dns.test","protocol":"TCP"}],"username":"u","device_type":"android"}""", MultipleDedicatedDNSRequest::class.java)
        assertEquals(listOf("dns.test", "TCP", "u", "android"), listOf(dns.hosts!![0].host, dns.hosts!![0].protocol, dns.username, dns.deviceType))
    }

    @Test
    fun protocolsAreEqualByProtocolAndDataCentersById() {
        // The first two protocols differ in name, port and switch list but share "TCP", so they
        // are equal and a set keeps 2 of the 3.
        val protocols = gson.fromJson("""[{"protocol":"TCP","name":"a","port_number":1,"protocol_switch":[{"protocol":"UDP"}]},{"protocol":"TCP","name":"b"},{"protocol":"UDP","name":"a"}]""", Array<InventoryProtocol>::class.java)
        assertEquals(protocols[0], protocols[1])
        assertEquals(2, protocols.toSet().size)
        assertNotEquals(protocols[0], protocols[2])

        // Data centers follow the same rule by id: ids 1, 1 and 2 leave 2 in the set.
        val dataCenters = gson.fromJson("""[{"id":1,"name":"a"},{"id":1,"name":"b"},{"id":2,"name":"a"}]""", Array<InventoryDataCenter>::class.java)
        assertEquals(dataCenters[0], dataCenters[1])
        assertEquals(2, dataCenters.toSet().size)
        assertNotEquals(dataCenters[0], dataCenters[2])
    }
}
