/*
 * The foreground notification posted while connected: its id, channel, small icon and colour.
 */
package com.lorrovia.core.models

class AtomNotification private constructor(
    val notificationId: Int,
    val channelId: String,
    val iconId: Int,
    val color: Int
) {
    class Builder(
        private val notificationId: Int,
        private val channelId: String,
        private val iconId: Int,
        private val color: Int
    ) {
        fun build() = AtomNotification(notificationId, channelId, iconId, color)
    }
}
