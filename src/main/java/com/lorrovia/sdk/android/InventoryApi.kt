/*
 * The provider's API as Retrofit calls it. AtomManager adds the secret key to every request.
 */
package com.lorrovia.sdk.android

import retrofit2.Call
import retrofit2.http.GET

interface InventoryApi {
    @GET("countries")
    fun getCountries(): Call<List<InventoryCountry>>

    @GET("protocols")
    fun getProtocols(): Call<List<InventoryProtocol>>

    @GET("location")
    fun getLocation(): Call<LocationResponse>
}
