/*
 * Post-login action created by LoginManager.handleRedirect. It reads the "name" query parameter
 * from the result's redirect URI and shows a logged-in toast with that name. ProfileFetchCallback
 * invokes it after the account is stored.
 */
package login;

import android.content.Context;
import android.net.Uri;

import com.taptap.sdk.login.R;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

import login.bean.LoginResult;
import toast.Toaster;

final class ShowLoggedInTip extends Lambda implements Function0 {
    final LoginResult loginResult;
    final Context context;

    ShowLoggedInTip(LoginResult loginResult, Context context) {
        super(0);
        this.loginResult = loginResult;
        this.context = context;
    }

    public final void showTip() {
        // With no redirect URI, or no name parameter, no tip is shown.
        String redirect = this.loginResult.getRedirectUri();
        if (redirect == null) {
            return;
        }

        // Exceptions while parsing the URI or showing the toast are ignored, so they do not stop
        // ProfileFetchCallback from reporting success.
        try {
            String name = Uri.parse(redirect).getQueryParameter("name");
            if (name == null) {
                return;
            }
            Toaster toaster = Toaster.INSTANCE;
            Context appContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appContext, "context.applicationContext");
            String tip = context.getResources().getString(R.string.account_logged_tip, name);
            Intrinsics.checkNotNullExpressionValue(tip, "context.resources.getStr\u2026account_logged_tip, name)");
            toaster.show(appContext, tip);
        } catch (Exception ignored) {
        }

    }

    @Override
    public Object invoke() {
        showTip();
        return Unit.INSTANCE;
    }
}
