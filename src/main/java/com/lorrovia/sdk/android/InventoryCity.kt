/*
 * A city from a location lookup.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Gson reads it from the location answer; AtomManager uses only its name.
 */
class InventoryCity {
    /**
     * Stays 0 when the answer has no id field.
     */
    @SerializedName("id")
    @Json(name = "id")
    var id: Int? = 0

    @SerializedName("name")
    @Json(name = "name")
    var name: String? = null
}
