/*
 * Request body that lists several hosts for dedicated DNS, together with the username and device
 * type.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class MultipleDedicatedDNSRequest {
    @SerializedName("hosts")
    @Json(name = "hosts")
    var hosts: List<DedicatedDNSRequest>? = null

    @SerializedName("username")
    @Json(name = "username")
    var username: String? = null

    @SerializedName("device_type")
    @Json(name = "device_type")
    var deviceType: String? = ""

    /**
     * The fields here lack annotations, so both libraries use the names host and protocol.
     */
    class DedicatedDNSRequest {
        var host: String = ""
        var protocol: String? = null
    }
}
