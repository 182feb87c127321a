/*
 * A VPN protocol: display name and protocol code.
 */
package com.lorrovia.core.models

class Protocol(
    var name: String? = null,
    var protocol: String? = null
)
