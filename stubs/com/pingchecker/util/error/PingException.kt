/*
 * Replacement for the ping library: a ping session that can't run.
 */
package com.pingchecker.util.error

class PingException(message: String) : Exception(message)
