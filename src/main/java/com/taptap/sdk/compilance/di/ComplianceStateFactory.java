/*
 * Koin definition lambda for the unnamed ComplianceProvider singleton registered by
 * ComplianceModule: after checking that scope and parameters are non-null, it returns a new
 * ComplianceNameProvider, ignoring both arguments, so the instance depends on no other definition.
 */
package com.taptap.sdk.compilance.di;

import compliance.identity.ComplianceProvider;

import compliance.ComplianceNameProvider;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.koin.core.parameter.ParametersHolder;
import org.koin.core.scope.Scope;

final class ComplianceStateFactory extends Lambda<ComplianceProvider> implements Function2<Scope, ParametersHolder, ComplianceProvider> {
    public static final ComplianceStateFactory INSTANCE = new ComplianceStateFactory();
    ComplianceStateFactory() {
        super(2);
    }


    @Override
    public final ComplianceProvider invoke(Scope scope, ParametersHolder parameters) {

        Intrinsics.checkNotNullParameter(scope,"scope");
        Intrinsics.checkNotNullParameter(parameters, "parameters");
        return new ComplianceNameProvider();

    }
}
