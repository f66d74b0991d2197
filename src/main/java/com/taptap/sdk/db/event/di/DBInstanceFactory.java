/*
 * Koin definition lambda that DBModule registers as the SdkComponent named by the DB module name:
 * after non-null checks on scope and parameters it returns a new DBEventStore, built without
 * reading either argument.
 */
package com.taptap.sdk.db.event.di;

import dbevent.DBEventStore;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import modules.SdkComponent;

import org.koin.core.parameter.ParametersHolder;
import org.koin.core.scope.Scope;

final class DBInstanceFactory extends Lambda<SdkComponent> implements Function2<Scope, ParametersHolder, SdkComponent> {
    public static final DBInstanceFactory INSTANCE = new DBInstanceFactory();
    DBInstanceFactory() {
        super(2);
    }


    @Override
    public final SdkComponent invoke(Scope scope, ParametersHolder parameters) {

        Intrinsics.checkNotNullParameter(scope,"scope");
        Intrinsics.checkNotNullParameter(parameters, "parameters");
        return new DBEventStore();

    }
}
