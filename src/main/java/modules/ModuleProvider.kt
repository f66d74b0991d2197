package modules

import org.koin.core.module.Module

/**
 * Builds the Koin module of one SDK part; Bootstrap creates the four implementations directly.
 */
interface ModuleProvider {
    fun create(): Module
}
