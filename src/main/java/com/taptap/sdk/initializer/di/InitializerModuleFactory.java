package com.taptap.sdk.initializer.di;

import androidx.annotation.Keep;

import org.koin.core.module.Module;

import factory.ModuleFactory;

import org.koin.dsl.ModuleDSLKt;

@Keep
public final class InitializerModuleFactory implements ModuleFactory {

  @Override
  public Module create() {
    // Builds a new module on each call; false leaves eager creation off.
    return ModuleDSLKt.module(false, ModuleConfigurer.INSTANCE);
  }
}
