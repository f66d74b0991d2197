/*
 * A TapTapException subtype, so TapTapException handlers also catch it.
 */
package com.taptap.sdk.kit.internal.exception

class TapSdkNotInitializedException(message: String?) : TapTapException(message)
