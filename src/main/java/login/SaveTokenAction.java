/*
 * Kotlin function object passed as the success handler for the token refresh in LoginManager.init.
 * For each token it fetches the profile and lets AccountSaveCallback store the resulting account.
 */
package login;

import account.AccessToken;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class SaveTokenAction extends Lambda implements Function1 {
    public static final SaveTokenAction instance = new SaveTokenAction();

    SaveTokenAction() {
        super(1);
    }

    public final void fetchUserProfile(@NotNull final AccessToken token) {
        Intrinsics.checkNotNullParameter(token, "token");
        // Uses the network client created in init, so it must not run before init.
        LoginManager.instance.getNetworkClient().fetchProfile(token, new AccountSaveCallback(token));
    }

    @Override
    public Object invoke(Object token) {
        fetchUserProfile((AccessToken) token);
        return Unit.INSTANCE;
    }
}
