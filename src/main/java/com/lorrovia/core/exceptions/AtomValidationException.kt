/*
 * Thrown when a caller hands the SDK incomplete input, such as an empty secret key or country.
 */
package com.lorrovia.core.exceptions

class AtomValidationException(message: String) : AtomException(0, message)
