/*
 * Holds only a city's name, set from a data center or location lookup.
 */
package com.lorrovia.core.models

class City(var name: String? = null)
