/*
 * Builds real Retrofit calls and checks the JSON that MPEventHelper.buildHttpParams derives from
 * them. Nothing is sent; the base URL only completes each request's URL. The three-argument form
 * takes (call, code, response), and the four-argument form takes (call, code, params, response).
 * The publish methods are checked through Robolectric's ShadowLog under the tag MPAnalytics.
 */
package com.lorrovia.sdk.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

@RunWith(RobolectricTestRunner::class)
class MPEventHelperTest {
    /**
     * Gives a POST call whose body Gson serialises to {"a":1}; the InventoryApi call used here is
     * a GET.
     */
    interface PostApi {
        @POST("items")
        fun post(@Body body: Map<String, Int>): Call<Void>
    }

    private val retrofit = Retrofit.Builder().baseUrl("http://127.0.0.1/")
        .addConverterFactory(GsonConverterFactory.create()).build()
    private val body = "Sdk_APIHttpRequestBody"

    @Test
    fun getCallGivesItsRequestAndTheAnswer() {
        val call = retrofit.create(InventoryApi::class.java).getCountries()
        val params = MPEventHelper.buildHttpParams(call, 200, "[]")
        assertEquals("http://127.0.0.1/countries", params.getString("Sdk_APIUrl"))
        assertEquals("GET", params.getString("Sdk_APIHttpRequestMethod"))
        assertEquals("[]", params.getString("Sdk_APIHttpResponse"))
        assertEquals(200, params.getInt("Sdk_APIHttpResponseCode"))
        // A GET built with the three-argument form gets no body key at all.
        assertFalse(params.has(body))
        // Params given in the four-argument form become the body, even for a GET.
        assertEquals("q=1", MPEventHelper.buildHttpParams(call, 200, "q=1", null).getString(body))
    }

    @Test
    fun postCallGivesItsBodyUnlessParamsAreGiven() {
        val call = retrofit.create(PostApi::class.java).post(mapOf("a" to 1))
        // With no params, or empty ones, the body falls back to the call's own serialised body;
        // non-empty params take its place.
        assertEquals("{\"a\":1}", MPEventHelper.buildHttpParams(call, 201, null).getString(body))
        assertEquals("{\"a\":1}", MPEventHelper.buildHttpParams(call, 201, "", null).getString(body))
        assertEquals("{\"b\":2}", MPEventHelper.buildHttpParams(call, 201, "{\"b\":2}", null).getString(body))
    }

    @Test
    fun nullCallAndEmptyResponseLeaveOnlyTheCode() {
        // With no call, the URL, the method and the params "x" are all left out, as are empty
        // responses; only the code remains.
        assertEquals("{\"Sdk_APIHttpResponseCode\":500}", MPEventHelper.buildHttpParams(null, 500, "").toString())
        assertEquals("{\"Sdk_APIHttpResponseCode\":500}", MPEventHelper.buildHttpParams(null, 500, "x", "").toString())
    }

    @Test
    fun publishCallsReachTheAnalyticsLog() {
        val details = ConnectionDetails().apply { sessionId = "session-1" }
        MPEventHelper.publishApiErrorEvent(details, JSONObject().put("Sdk_APIUrl", "u"), 404, "missing")
        MPEventHelper.publishApiFailureEvent(null, null, 0, "down")
        MPEventHelper.publishApiSuccessEvent(details, null)
        val logs = ShadowLog.getLogsForTag("MPAnalytics").map { it.msg }
        assertEquals(3, logs.size)
        // Each publish logs one line: the event name, then its JSON. The code 404 becomes
        // Sdk_ErrorCode, the given params are merged in, and the session id comes from the
        // details.
        assertTrue(logs[0].startsWith("Sdk_APIError ") && "\"Sdk_ErrorCode\":404" in logs[0] && "session-1" in logs[0] && "\"Sdk_APIUrl\":\"u\"" in logs[0])
        assertTrue(logs[1].startsWith("Sdk_APIFailure ") && "down" in logs[1])
        assertTrue(logs[2].startsWith("Sdk_APISuccess ") && "session-1" in logs[2])
    }
}
