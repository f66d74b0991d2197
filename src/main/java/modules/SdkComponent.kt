package modules

/**
 * The named component each SDK module registers in Koin under its ModuleName.
 */
interface SdkComponent
