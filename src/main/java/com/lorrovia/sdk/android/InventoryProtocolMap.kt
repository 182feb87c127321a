/*
 * A protocol that a country offers, by its protocol code.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class InventoryProtocolMap {
    @SerializedName("protocol")
    @Json(name = "protocol")
    var protocol = ""
}
