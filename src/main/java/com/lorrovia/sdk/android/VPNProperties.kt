/*
 * What to connect to: a country, optionally a protocol, and whether the SDK may reuse the last
 * protocol that connected and switch protocols when a dial fails.
 */
package com.lorrovia.sdk.android

import com.lorrovia.core.exceptions.AtomValidationException
import com.lorrovia.core.models.Country
import com.lorrovia.core.models.Protocol

class VPNProperties private constructor(builder: Builder) {
    val country: Country = builder.country
    val protocol: Protocol? = builder.protocol
    val useLastSuccessfulDialedProtocol: Boolean = builder.useLastSuccessfulDialedProtocol
    val protocolSwitch: Boolean = builder.protocolSwitch

    class Builder(val country: Country, val protocol: Protocol?) {
        var useLastSuccessfulDialedProtocol = false
            private set
        var protocolSwitch = false
            private set

        fun useLastSuccessfulDialedProtocol(use: Boolean) = apply { useLastSuccessfulDialedProtocol = use }

        fun enableProtocolSwitch(enable: Boolean) = apply { protocolSwitch = enable }

        /**
         * A missing or empty country code is an AtomValidationException.
         */
        fun build(): VPNProperties {
            if (country.country.isNullOrEmpty()) {
                throw AtomValidationException("country is required")
            }
            return VPNProperties(this)
        }
    }
}
