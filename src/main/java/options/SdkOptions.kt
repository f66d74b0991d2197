package options

/**
 * Marker for the option objects handed to TapTapSdk.init; each is passed on as its toString form.
 */
interface SdkOptions
