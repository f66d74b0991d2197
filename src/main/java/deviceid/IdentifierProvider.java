/*
 * Exposes the CoreService identifier through a singleton. The service is resolved from Koin on the
 * first getIdentifier call by a lazy whose resolver takes the singleton as owner, so the service
 * field must stay declared below instance for the owner to be non-null.
 */
package deviceid;

import androidx.annotation.WorkerThread;

import core.CoreService;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.mp.KoinPlatformTools;

/**
 * Identifier 提供方
 */
public final class IdentifierProvider implements KoinComponent {
    public static final IdentifierProvider instance = new IdentifierProvider();

    private static final Lazy service = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new IdentifierServiceResolver(instance, null, null));

    private IdentifierProvider() {
    }

    private CoreService getService() {
        return (CoreService) service.getValue();
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    /**
     * 获取 Identifier
     *
     * @return identifier
     */
    @WorkerThread
    public String getIdentifier() {
        return this.getService().getIdentifier();
    }
}
