/*
 * Replacement for the ping library: what kind of host a ping run targets.
 */
package com.pingchecker.event

enum class UtbPingHostType {
    NONE,
    DATA_CENTER
}
