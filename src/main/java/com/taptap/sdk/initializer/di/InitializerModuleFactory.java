/*
 * Supplies a Koin module, built without eager creation, whose definitions come from
 * ModuleConfigurer.INSTANCE.
 */
package com.taptap.sdk.initializer.di;

import androidx.annotation.Keep;

import org.koin.core.module.Module;

import modules.ModuleProvider;

import org.koin.dsl.ModuleDSLKt;

@Keep
public final class InitializerModuleFactory implements ModuleProvider {

  @Override
  public Module create() {
    return ModuleDSLKt.module(false, ModuleConfigurer.INSTANCE);
  }
}
