/*
 * Kotlin function object passed as the error handler for the token refresh in LoginManager.init.
 * It clears the stored account only when the refresh fails with an OAuth invalid_grant error.
 */
package login;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

import oauth.OAuthException;

final class InvalidGrantHandler extends Lambda implements Function1 {
    public static final InvalidGrantHandler instance = new InvalidGrantHandler();

    InvalidGrantHandler() {
        super(1);
    }

    public final void handleAuthError(@NotNull Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Any other throwable, including an OAuthException with a different error code, leaves the
        // stored account in place.
        if (exception instanceof OAuthException && Intrinsics.areEqual(((OAuthException) exception).getResponse().getError(), "invalid_grant")) {
            UserSession.INSTANCE.clearAccount();
        }
    }

    @Override
    public Object invoke(Object exception) {
        this.handleAuthError((Throwable) exception);
        return Unit.INSTANCE;
    }
}
