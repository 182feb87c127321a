package com.lorrovia.sdk.android.utb

/**
 * Mirrors the ping library's UtbPingHostType.
 */
enum class PingHostType {
    NONE,
    DATA_CENTER
}
