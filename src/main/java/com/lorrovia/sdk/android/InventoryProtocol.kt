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
     * Rests on the protocol string alone, as equals does, so equal entries hash alike.
     */
    override fun hashCode(): Int {
        return protocol.hashCode()
    }
}
