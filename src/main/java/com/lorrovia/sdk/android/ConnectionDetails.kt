/*
 * Describes one connection: its session, protocol, country code, city (the data center), the VPN
 * username, the server's IP and when it connected. Saved as JSON for getLastConnectionDetails.
 */
package com.lorrovia.sdk.android

import com.lorrovia.core.models.City
import com.lorrovia.core.models.Protocol

import java.util.Date

class ConnectionDetails {
    var sessionId: String? = null
    var protocol: Protocol? = null
    var country: String? = null
    var city: City? = null
    var username: String? = null
    var serverIP: String? = null
    var connectedTime: Date? = null
}
