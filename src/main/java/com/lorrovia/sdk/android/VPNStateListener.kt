/*
 * Receives the VPN's state changes while AtomManager's state service is bound.
 */
package com.lorrovia.sdk.android

import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.models.AtomConfiguration

/**
 * AtomManager never calls the no-argument onConnecting or onConnected, onDisconnected(Boolean), or
 * onPacketsTransmitted.
 */
interface VPNStateListener {
    fun onConnecting()

    fun onConnecting(vpnProperties: VPNProperties?, atomConfiguration: AtomConfiguration?)

    fun onConnected()

    fun onConnected(connectionDetails: ConnectionDetails?)

    fun onDisconnected(b: Boolean)

    fun onDisconnected(connectionDetails: ConnectionDetails?)

    fun onRedialing(e: AtomException?, connectionDetails: ConnectionDetails?)

    fun onDialError(e: AtomException?, connectionDetails: ConnectionDetails?)

    fun onUnableToAccessInternet(e: AtomException?, connectionDetails: ConnectionDetails?)

    fun onPacketsTransmitted(inData: String?, outData: String?, inSpeed: String?, outSpeed: String?)

    /**
     * The state is CONNECTING, CONNECTED or DISCONNECTED, and the current state is also sent on
     * bind.
     */
    fun onStateChange(state: String)
}
