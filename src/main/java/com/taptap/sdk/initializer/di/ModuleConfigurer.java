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

  /**
   * Adds one Service definition to the module. Service is built by SingletonProvider when first
   * resolved, not here.
   */
  public final void configure(final Module $this$module) {
    Intrinsics.checkNotNullParameter($this$module, "$this$module");
    final SingletonProvider singletonProvider = SingletonProvider.INSTANCE;
    final h4.c_2 rootQualifier = i4.c_2.e.a();
    final Kind kind = Kind.Singleton;
    // No secondary types, so the bean resolves only as Service.
    final List secondaryTypes = CollectionsKt.emptyList();
    // The null qualifier leaves the definition unnamed, so Service is looked up by type alone.
    final BeanDefinition definition = new BeanDefinition<>(
        rootQualifier, Reflection.getOrCreateKotlinClass(Service.class), null, singletonProvider, kind,
        secondaryTypes);

    // This factory holds the one cached Service that every lookup in this module shares.
    final SingleInstanceFactory factory = new SingleInstanceFactory<>(definition);

    $this$module.f(factory);
    if ($this$module.e()) {
      $this$module.g(factory);
    }
    new KoinDefinition<>($this$module, factory);
  }

  @Override
  public Object invoke(final Object p1) {
    this.configure((Module) p1);
    // Returns Unit because the lambda is a Kotlin Function1.
    return Unit.INSTANCE;
  }
}
