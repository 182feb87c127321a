/*
 * Wraps a location lookup result: the resolved city, country and server, plus the client's IP
 * address. Each is null when the JSON omits it.
 */
package com.lorrovia.sdk.android

import com.lorrovia.core.models.Server
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class LocationResponse {
    @SerializedName("city")
    @Json(name = "city")
    var city: InventoryCity? = null

    @SerializedName("ip")
    @Json(name = "ip")
    var clientIP: ClientIP? = null

    @SerializedName("country")
    @Json(name = "country")
    var country: InventoryCountry? = null

    @SerializedName("server")
    @Json(name = "server")
    var server: Server? = null

    /**
     * Nested object for the ip key, so the address sits under ip.client_ip.
     */
    class ClientIP {
        @SerializedName("client_ip")
        @Json(name = "client_ip")
        var clientIP: String? = ""
    }
}
