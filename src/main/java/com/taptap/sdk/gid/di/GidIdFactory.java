/*
 * Koin definition lambda for the unnamed GidId singleton registered by GidModule: it requires
 * non-null scope and parameters, then returns a new GidIdProvider without reading either.
 */
package com.taptap.sdk.gid.di;

import gidapi.GidId;

import gidimpl.GidIdProvider;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.koin.core.parameter.ParametersHolder;
import org.koin.core.scope.Scope;

final class GidIdFactory extends Lambda<GidId> implements Function2<Scope, ParametersHolder, GidId> {
    public static final GidIdFactory INSTANCE = new GidIdFactory();
    GidIdFactory() {
        super(2);
    }


    @Override
    public final GidId invoke(Scope scope, ParametersHolder parameters) {

            Intrinsics.checkNotNullParameter(scope,"scope");
            Intrinsics.checkNotNullParameter(parameters, "parameters");
        return new GidIdProvider();

    }
}
