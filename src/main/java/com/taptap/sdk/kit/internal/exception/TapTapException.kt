/*
 * The base exception the SDK hands to callbacks such as LoginCallback.onFailure.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String?) : Exception(message)
