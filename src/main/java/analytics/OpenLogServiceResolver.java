/*
 * Koin lookup run by the service lazy on first access. It resolves CoreService from the owner's
 * own scope when the owner is a KoinScopeComponent, and otherwise from the root scope. It passes
 * the stored qualifier and parameter supplier, which OpenLogHelper sets to null, so the default
 * unqualified definition is fetched with no parameters.
 */
package analytics;

import core.CoreService;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.component.KoinComponent;
import org.koin.core.component.KoinScopeComponent;
import org.koin.core.qualifier.Qualifier;

public final class OpenLogServiceResolver extends Lambda implements Function0 {
    final KoinComponent owner;
    final Qualifier qualifier;
    final Function0 parameters;

    public OpenLogServiceResolver(KoinComponent owner, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.owner = owner;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return (owner instanceof KoinScopeComponent ? ((KoinScopeComponent) owner).getScope() : owner.getKoin().getScopeRegistry().getRootScope()).get(Reflection.getOrCreateKotlinClass(CoreService.class), qualifier, parameters);
    }
}
