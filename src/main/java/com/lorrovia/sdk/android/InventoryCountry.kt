/*
 * Holds one country entry from inventory JSON, with its data centers and protocol mappings as
 * nested lists. Every wire name is declared for both Gson (@SerializedName) and Moshi (@Json), so
 * either library maps the same keys.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class InventoryCountry {
    @SerializedName("data_centers")
    @Json(name = "data_centers")
    var dataCentersMapping: List<InventoryDataCenter>? = null

    /**
     * These integer flags are kept as the Int that was sent. Each stays 0 when its key is missing
     * from the JSON.
     */
    @SerializedName("is_smart_dns")
    @Json(name = "is_smart_dns")
    var isSmartDialingSupported = 0

    @SerializedName("is_virtual")
    @Json(name = "is_virtual")
    var isVirtual = 0

    /**
     * With the private setter, this field, the coordinates and the protocol list can be changed
     * only inside the class or by the deserializers, which set fields by reflection.
     */
    @SerializedName("iso_code")
    @Json(name = "iso_code")
    var isoCode: String? = null
        private set

    @SerializedName("latency")
    @Json(name = "latency")
    var latency = 0

    @SerializedName("latitude")
    @Json(name = "latitude")
    var latitude = 0.0
        private set

    @SerializedName("longitude")
    @Json(name = "longitude")
    var longitude = 0.0
        private set

    @SerializedName("name")
    @Json(name = "name")
    var name: String? = null

    @SerializedName("protocols")
    @Json(name = "protocols")
    var protocolMapping: List<InventoryProtocolMap>? = null
        private set

    @SerializedName("rank")
    @Json(name = "rank")
    var rank = 0

    @SerializedName("id")
    @Json(name = "id")
    var id: Int? = 0

    @SerializedName("country")
    @Json(name = "country")
    var country = ""

    @SerializedName("slug")
    @Json(name = "slug")
    var slug = ""

    @SerializedName("recommended_protocol")
    @Json(name = "recommended_protocol")
    var recommendedProtocol = ""

    /**
     * Defaults to an empty list rather than null, so callers can iterate it without a null check
     * when the key is absent.
     */
    @SerializedName("features")
    @Json(name = "features")
    var supportedFeatures:List<String> = arrayListOf()
}
