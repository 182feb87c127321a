/*
 * Describes one data center from inventory JSON. reachable and responseTime carry no annotation,
 * so both libraries map them by their field names.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class InventoryDataCenter {
    @SerializedName("host_name")
    @Json(name = "host_name")
    var hostName: String? = null

    @SerializedName("name")
    @Json(name = "name")
    var name: String? = null

    @SerializedName("ping_ip_address")
    @Json(name = "ping_ip_address")
    var pingIpAddress: String? = null

    var reachable = false
    var responseTime = 0

    @SerializedName("id")
    @Json(name = "id")
    var id: Int? = 0

    /**
     * Identity rests on id alone, matching hashCode, which maps a null id to 0.
     */
    override fun equals(other: Any?): Boolean {
        return this.id == (other as InventoryDataCenter).id
    }

    override fun hashCode(): Int {
        return id ?: 0
    }
}
