/*
 * Handles the reply to the authorization-code exchange started by LoginManager.exchangeAuthCode.
 * It keeps the original request and the post-login action so the returned token can finish that
 * same login.
 */
package login;

import com.taptap.sdk.kit.internal.exception.TapTapException;

import account.AccessToken;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import login.bean.LoginRequest;
import login.net.NetworkCallback;

import org.jetbrains.annotations.NotNull;

public final class AuthCallback extends NetworkCallback<AccessToken> {
    AuthCallback(LoginRequest request, Function0<Unit> callback) {
        super();
        this.request = request;
        this.callback = callback;
    }

    final LoginRequest request;
    final Function0<Unit> callback;


    @Override
    public void onSuccess(@NotNull AccessToken result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // Continues through completeAuthorization: auth requests hand the token to the token
        // callback, and other requests fetch the profile first.
        LoginManager.handleToken(LoginManager.instance, result, request, callback);
    }

    @Override
    public void onFailure(@NotNull TapTapException exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        // The network error itself is not passed on; the waiting callback sees a generic "Fail to
        // login" exception.
        LoginManager.instance.failLogin(request, new TapTapException("Fail to login"));
    }
}
