/*
 * Koin calls invoke to build the Service bean. Scope and parameters are checked for null but not
 * otherwise used. Each call returns a new DefaultService, so sharing one instance depends on the
 * factory that wraps this.
 */
package com.taptap.sdk.initializer.di;

import org.koin.core.parameter.ParametersHolder;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.koin.core.scope.Scope;

import service.Service;

import serviceimpl.DefaultService;

/** Creates the singleton {@link Service} instance. */
final class SingletonProvider extends Lambda<Service> implements Function2<Scope, ParametersHolder, Service> {

  public static final SingletonProvider INSTANCE = new SingletonProvider();

  SingletonProvider() {
    super(2);
  }

  @Override
  public final Service invoke(Scope scope, ParametersHolder parameters) {
    Intrinsics.checkNotNullParameter(scope, "scope");
    Intrinsics.checkNotNullParameter(parameters, "parameters");

    return new DefaultService();
  }
}
