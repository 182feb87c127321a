/*
 * Narrows Callback so that a success delivers a list of T.
 */
package com.lorrovia.sdk.android.data.callbacks

interface CollectionCallback<T> : Callback<List<T>>
