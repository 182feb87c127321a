/*
 * What the SDK is initialized with: the provider's secret key, the VPN interface name and the
 * notification shown while connected.
 */
package com.lorrovia.core.models

class AtomConfiguration private constructor(builder: Builder) {
    val secretKey: String = builder.secretKey
    val vpnInterfaceName: String? = builder.vpnInterfaceName
    val notification: AtomNotification? = builder.notification

    class Builder(val secretKey: String) {
        var vpnInterfaceName: String? = null
            private set
        var notification: AtomNotification? = null
            private set

        fun setVpnInterfaceName(vpnInterfaceName: String) = apply { this.vpnInterfaceName = vpnInterfaceName }

        fun setNotification(notification: AtomNotification) = apply { this.notification = notification }

        fun build() = AtomConfiguration(this)
    }
}
