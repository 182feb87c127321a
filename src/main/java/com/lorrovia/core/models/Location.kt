/*
 * Pairs a country with a city for the recommended and connected locations.
 */
package com.lorrovia.core.models

class Location(
    var country: Country? = null,
    var city: City? = null
)
