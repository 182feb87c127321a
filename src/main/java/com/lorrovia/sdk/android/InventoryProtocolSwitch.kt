/*
 * A protocol to switch to when a dial with the owning protocol fails, by its protocol code.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class InventoryProtocolSwitch {
    @SerializedName("protocol")
    @Json(name = "protocol")
    var protocol = ""
}
