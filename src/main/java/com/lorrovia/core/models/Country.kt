/*
 * A country as the SDK hands it to callers: display name, country code and measured latency in
 * milliseconds.
 */
package com.lorrovia.core.models

class Country(
    var name: String? = null,
    var country: String? = null,
    var latency: Int = 0
)
