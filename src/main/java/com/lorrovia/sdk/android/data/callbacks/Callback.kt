/*
 * Answers one SDK request: onError when the API answers with an error, onNetworkError when it
 * can't be reached.
 */
package com.lorrovia.sdk.android.data.callbacks

import com.lorrovia.core.exceptions.AtomException

interface Callback<T> {
    fun onSuccess(response: T)

    fun onError(e: AtomException?)

    fun onNetworkError(e: AtomException?)
}
