/*
 * Implements ModuleProvider: it creates a fresh Koin module and runs GidModule's two singleton
 * registrations on it.
 */
package com.taptap.sdk.gid.di;

import androidx.annotation.Keep;

import modules.ModuleProvider;

import org.koin.core.module.Module;
import org.koin.dsl.ModuleDSLKt;

@Keep
public final class GidModuleFactory implements ModuleProvider {
    @Override
    public Module create(){
       // createdAtStart false, as Koin's default.
       return ModuleDSLKt.module(false, GidModule.INSTANCE);
    }
}
