/*
 * Turns a fetched profile into the stored current account. SaveTokenAction creates one for each
 * token it is given and passes it to fetchProfile.
 */
package login;

import com.taptap.sdk.kit.internal.exception.TapTapException;

import account.AccessToken;
import account.LoginUser;
import kotlin.jvm.internal.Intrinsics;
import login.bean.UserProfile;
import login.net.NetworkCallback;

import org.jetbrains.annotations.NotNull;

public final class AccountSaveCallback extends NetworkCallback<UserProfile> {
    AccountSaveCallback(AccessToken token) {
        super();
        this.token = token;
    }

    final AccessToken token;

    @Override
    public void onSuccess(@NotNull UserProfile result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // The LoginUser pairs the token captured at construction with the fetched profile fields.
        // No login callback is notified here, unlike ProfileFetchCallback.
        UserSession.INSTANCE.setCurrentAccount(
                new LoginUser(token,
                        result.getOpenId(),
                        result.getName(),
                        result.getAvatar(),
                        result.getNickname(),
                        result.getEmail())
        );
    }

    @Override
    public void onFailure(@NotNull TapTapException exception) {
        // A failed fetch is dropped, and whatever account UserSession already holds stays as it
        // is.
        Intrinsics.checkNotNullParameter(exception, "exception");
    }
}
