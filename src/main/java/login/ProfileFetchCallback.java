/*
 * Finishes a user login once the profile for the new token arrives. It stores the LoginUser, runs
 * the post-login action, reports success and hands the user to the user callback.
 * LoginManager.completeAuthorization creates it for non-auth requests.
 */
package login;

import com.taptap.sdk.kit.internal.exception.TapTapException;

import account.AccessToken;
import account.LoginUser;
import callback.LoginCallback;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import login.bean.LoginRequest;
import login.bean.UserProfile;
import login.net.NetworkCallback;

public final class ProfileFetchCallback extends NetworkCallback<UserProfile> {
    final AccessToken token;
    final Function0<Unit> callback;
    final LoginRequest request;

    ProfileFetchCallback(AccessToken token, Function0<Unit> callback, LoginRequest request) {
        super();
        this.token = token;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onFailure(TapTapException exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        // The network error is replaced by a generic message. failLogin reports it, then fires and
        // clears the user callback.
        LoginManager.instance.failLogin(request, new TapTapException("Fail to fetch profile"));
    }

    @Override
    public void onSuccess(UserProfile result) {
        Intrinsics.checkNotNullParameter(result, "result");
        LoginUser user = new LoginUser(
                token,
                result.getOpenId(),
                result.getName(),
                result.getAvatar(),
                result.getNickname(),
                result.getEmail()
        );
        // The account is stored and the post-login action run before the callback fires, so
        // getCurrentUser already returns this user inside onSuccess.
        UserSession.INSTANCE.setCurrentAccount(user);
        callback.invoke();
        String session = LoginManager.getSessionId(LoginManager.instance);
        Pair[] params = new Pair[]{TuplesKt.to("login_type", LoginManager.instance.getLoginTypeName())};
        LoginReporter.INSTANCE.reportSuccess("loginWithScopes", session, MapsKt.mapOf(params));
        LoginCallback userCb = LoginManager.getUserCallback();
        if (userCb != null) {
            userCb.onSuccess(user);
        }
        // Cleared after use, so the next login starts without a stale callback.
        LoginManager.setUserCallback(null);
    }
}
