/*
 * Working replacement for the ping library (com.pingchecker), which no registry serves: a session
 * of ping runs that can be started and stopped.
 */
package com.pingchecker

interface UTBChecker {
    fun startSession()

    fun stopSession()

    fun stopAllActiveSession()
}
