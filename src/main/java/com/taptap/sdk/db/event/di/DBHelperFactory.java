/*
 * Koin definition lambda for the unnamed DBHelper singleton registered by DBModule: it checks that
 * scope and parameters are non-null, then returns a new DBHelperImpl without using either
 * argument.
 */
package com.taptap.sdk.db.event.di;

import coreapi.DBHelper;

import dbhelper.DBHelperImpl;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.koin.core.parameter.ParametersHolder;
import org.koin.core.scope.Scope;

final class DBHelperFactory extends Lambda<DBHelper> implements Function2<Scope, ParametersHolder, DBHelper> {
    public static final DBHelperFactory INSTANCE = new DBHelperFactory();
    DBHelperFactory() {
        super(2);
    }


    @Override
    public final DBHelper invoke(Scope scope, ParametersHolder parameters) {

        Intrinsics.checkNotNullParameter(scope,"scope");
        Intrinsics.checkNotNullParameter(parameters, "parameters");
        return new DBHelperImpl();

    }
}
