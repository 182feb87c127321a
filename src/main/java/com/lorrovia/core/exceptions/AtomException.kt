/*
 * The SDK's error: a code (an HTTP status for API answers, 0 otherwise), a message, and the cause.
 * An IOException cause means the API or server could not be reached.
 */
package com.lorrovia.core.exceptions

open class AtomException(
    val code: Int,
    message: String?,
    cause: Throwable? = null
) : Exception(message, cause)
