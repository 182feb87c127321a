/*
 * Models one protocol entry with its port, multiport range and nested protocol switches,
 * serialized under the same names for Gson and Moshi.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class InventoryProtocol {
    @SerializedName("port_number")
    @Json(name = "port_number")
    var defaultPortNumber = 0

    @SerializedName("is_multiport")
    @Json(name = "is_multiport")
    var isMultiPort = 0

    @SerializedName("multiport_range")
    @Json(name = "multiport_range")
    var multiportRange: String? = null

    @SerializedName("name")
    @Json(name = "name")
    var name: String? = null

    @SerializedName("protocol_switch")
    @Json(name = "protocol_switch")
    var protocolSwitch: List<InventoryProtocolSwitch>? = null

    @SerializedName("protocol")
    @Json(name = "protocol")
    var protocol = ""

    /**
     * Equality compares only the protocol string, so two entries with the same protocol but
     * different ports or names are equal.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val that = o as InventoryProtocol
        return protocol == that.protocol
    }

    /**
     * Folds each field in with the usual 31 multiplier. Kotlin's nullable hashCode gives 0 for a
     * null name, range or switch list.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + protocol.hashCode()
        result = 31 * result + isMultiPort
        result = 31 * result + multiportRange.hashCode()
        result = 31 * result + protocolSwitch.hashCode().let { ints: Int -> ints }
        result = 31 * result + defaultPortNumber
        return result
    }
}
