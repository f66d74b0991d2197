package modules

import org.koin.core.module.Module

/**
 * Builds the Koin module of one SDK part; Bootstrap finds each implementation by class name.
 */
interface ModuleProvider {
    fun create(): Module
}
