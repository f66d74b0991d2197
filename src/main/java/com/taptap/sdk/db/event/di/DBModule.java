/*
 * Fills a Koin module with two root-scope singletons for event storage: an SdkComponent under the
 * DB module name, created by DBInstanceFactory as a DBEventStore, and an unqualified DBHelper
 * created by DBHelperFactory. Koin's DSL calls invoke with the module, and invoke runs configure.
 * Each registration builds a BeanDefinition, wraps it in a single-instance factory that caches the
 * first object it creates, and indexes it in the module.
 */
package com.taptap.sdk.db.event.di;

import coreapi.DBHelper;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import modules.ModuleName;
import modules.SdkComponent;

import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.Kind;
import org.koin.core.definition.KoinDefinition;
import org.koin.core.instance.SingleInstanceFactory;
import org.koin.core.module.Module;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.registry.ScopeRegistry;

import java.util.List;

final class DBModule extends Lambda implements Function1{
    public static final DBModule INSTANCE = new DBModule();
    DBModule() {
        super(1);
    }

      public final void configure(final  Module module){
          Intrinsics.checkNotNullParameter(module,"module");
          // Named SDK component, single instance in the root scope
          Qualifier qualifier = QualifierKt.named(ModuleName.DB);
          DBInstanceFactory instanceFactory = DBInstanceFactory.INSTANCE;
          ScopeRegistry.Companion registry = ScopeRegistry.Companion;
          StringQualifier scopeQualifier = registry.getRootScopeQualifier();
          Kind kind = Kind.Singleton;
          List secondaryTypes = CollectionsKt.emptyList();
          // Registering as SdkComponent with a name lets the compliance and gid modules register
          // the same type alongside it; a lookup without the DB name qualifier does not match this
          // definition.
          BeanDefinition definition = new BeanDefinition(scopeQualifier, Reflection.getOrCreateKotlinClass(SdkComponent.class), qualifier, instanceFactory, kind, secondaryTypes);
          SingleInstanceFactory factory = new SingleInstanceFactory(definition);
          module.indexPrimaryType(factory);
          // Eager creation applies only when the module was made with createdAtStart;
          // DBModuleFactory passes false.
          if (module.get_createdAtStart()) {
              module.prepareForCreationAtStart(factory);
          }
          new KoinDefinition(module,factory);


          // DB helper
          DBHelperFactory helperFactory =  DBHelperFactory.INSTANCE;
          scopeQualifier = registry.getRootScopeQualifier();
          kind = Kind.Singleton;
          secondaryTypes = CollectionsKt.emptyList();
          // There is no qualifier, so DBHelper is looked up by type alone.
          definition = new BeanDefinition(scopeQualifier, Reflection.getOrCreateKotlinClass(DBHelper.class), null, helperFactory, kind, secondaryTypes);
          factory = new SingleInstanceFactory(definition);
          module.indexPrimaryType(factory);
          if (module.get_createdAtStart()) {
              module.prepareForCreationAtStart(factory);
          }
          new KoinDefinition(module,factory);
    }

    @Override
    public Object invoke(Object module) {
        configure((Module) module);
        return Unit.INSTANCE;
    }

}
