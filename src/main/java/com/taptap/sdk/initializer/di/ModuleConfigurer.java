/*
 * Fills a Koin module with one definition: the object made by SingletonProvider is registered
 * under Service in the root scope and then bound to six more types. Koin calls invoke with the
 * module, which casts it and hands it to configure.
 */
package com.taptap.sdk.initializer.di;

import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.KoinDefinition;
import org.koin.core.definition.Kind;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.instance.SingleInstanceFactory;

import org.koin.core.module.Module;

import java.util.List;

import service.Service;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

/** Registers {@link Service} as a singleton in the root scope of the module. */
final class ModuleConfigurer extends Lambda implements Function1 {

  public static final ModuleConfigurer INSTANCE = new ModuleConfigurer();

  ModuleConfigurer() {
    super(1);
  }

  public final void configure(final Module module) {
    Intrinsics.checkNotNullParameter(module, "module");
    final SingletonProvider singletonProvider = SingletonProvider.INSTANCE;
    // The root scope qualifier ties the bean to the whole Koin application rather than a child
    // scope.
    final org.koin.core.qualifier.StringQualifier rootQualifier = org.koin.core.registry.ScopeRegistry.Companion.getRootScopeQualifier();
    final Kind kind = Kind.Singleton;
    // The types it also answers to are bound below, after the definition is indexed.
    final List secondaryTypes = CollectionsKt.emptyList();
    final BeanDefinition definition = new BeanDefinition<>(
        rootQualifier, Reflection.getOrCreateKotlinClass(Service.class), null, singletonProvider, kind,
        secondaryTypes);

    // SingleInstanceFactory calls SingletonProvider at most once and returns that cached instance
    // to every later lookup.
    final SingleInstanceFactory factory = new SingleInstanceFactory<>(definition);

    module.indexPrimaryType(factory);
    // This is true only for a module built with createdAtStart; InitializerModuleFactory passes
    // false, so there the instance is built on first lookup.
    if (module.get_createdAtStart()) {
      module.prepareForCreationAtStart(factory);
    }
    // Binding the same factory to these types makes a lookup of any of them return the one Service
    // instance.
    org.koin.dsl.DefinitionBindingKt.binds(new KoinDefinition<>(module, factory), new kotlin.reflect.KClass[]{Reflection.getOrCreateKotlinClass(core.CoreService.class), Reflection.getOrCreateKotlinClass(reporting.ReporterProvider.class), Reflection.getOrCreateKotlinClass(core.AccountRepository.class), Reflection.getOrCreateKotlinClass(bizservice.ComplianceService.class), Reflection.getOrCreateKotlinClass(health.HealthService.class), Reflection.getOrCreateKotlinClass(antiaddict.AntiAddictService.class)});
  }

  @Override
  public Object invoke(final Object module) {
    // Function1 needs an Object result, so Unit is returned after configuring.
    this.configure((Module) module);
    return Unit.INSTANCE;
  }
}
