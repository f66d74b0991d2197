/*
 * Presents the login UI for a LoginRequest. Companion.launch starts TapTapLoginActivity with the
 * request as the "request" extra. resumeLogin reads that extra back and offers it to the cloud,
 * client and SSO strategies in that order. The first strategy that accepts the request supplies
 * the fragment; if none accepts, or one throws, startLogin shows the embedded web fragment. Every
 * fragment is added to the content view under the tag "login_fragment", which handleActivityResult
 * uses to forward results. A missing request fails the login and finishes the activity.
 */
package login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.ui.TapTapLoginActivity;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import app.fragment.ActivityFragmentBridge;
import login.bean.LoginRequest;
import clientlogin.ClientLoginStrategy;
import log.Logger;
import cloudlogin.CloudLoginStrategy;
import ssologin.SsoLoginStrategy;
import weblogin.LoginFragmentFactory;

/**
 * Helper that decides how login UI should be presented.
 */
public final class LoginLauncher {
    public static final Companion companion = new Companion();
    private final ActivityFragmentBridge[] handlers;
    private final LoginFragmentFactory fragmentFactory;

    public LoginLauncher() {
        // Order matters: resumeLogin stops at the first handler whose dispatchToActivity returns
        // true, so cloud is tried before client and SSO.
        this.handlers = new ActivityFragmentBridge[]{new CloudLoginStrategy(), new ClientLoginStrategy(), SsoLoginStrategy.INSTANCE};
        this.fragmentFactory = new LoginFragmentFactory();
    }


    /**
     * Shows the embedded web flow. Any fragment already under the shared tag is removed in the
     * same transaction, so only one login fragment stays attached. The request travels in the
     * fragment arguments under "request".
     */
    public final void startLogin(@NotNull Activity activity, @Nullable LoginRequest request) {
        Unit unit;
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (request != null) {
            // This also resets the type to WEB when resumeLogin falls back here after a strategy
            // had set another type.
            LoginManager.instance.setLoginType(LoginType.WEB);
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            Fragment existing = activity.getFragmentManager().findFragmentByTag("login_fragment");
            if (existing != null) {
                Intrinsics.checkNotNullExpressionValue(existing, "findFragmentByTag(FRAGMENT_TAG)");
                transaction.remove(existing);
            }
            Bundle args = new Bundle();
            args.putParcelable("request", request);
            Fragment fragment = this.fragmentFactory.createFragment();
            fragment.setArguments(args);
            transaction.add(android.R.id.content, fragment, "login_fragment");
            transaction.commit();
            unit = Unit.INSTANCE;
        } else {
            unit = null;
        }
        // Only a null request reaches here. failLogin treats a null request as a non-auth login,
        // so the user callback and the failure report get the error, and then the activity closes.
        if (unit == null) {
            LoginManager.instance.failLogin(request, new TapTapException("request cannot be null"));
            activity.finish();
        }
    }

    /**
     * Results go only to the fragment under the shared tag; with no such fragment they are
     * dropped.
     */
    public final void handleActivityResult(@NotNull Activity activity, int requestCode, int resultCode, @NotNull Intent data) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("login_fragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void resumeLogin(@NotNull Activity activity) {

        LoginRequest request;
        request = activity.getIntent().getParcelableExtra("request");

        Unit unit;
        if (request != null) {
            try {
                // Strategies are tried in constructor order. The first one to return true wins,
                // and the method returns without reaching the web fallback.
                for (ActivityFragmentBridge handler : this.handlers) {
                    if (handler.dispatchToActivity(activity, request)) {
                        // Cloud maps to CLOUD, client and SSO both map to CLIENT, and any other
                        // handler type would map to WEB.
                        LoginManager.instance.setLoginType((handler instanceof CloudLoginStrategy) ? LoginType.CLOUD : (handler instanceof ClientLoginStrategy || (handler instanceof SsoLoginStrategy)) ? LoginType.CLIENT : LoginType.WEB);
                        // The chosen login type is added to the request's track info, e.g. {"a":1}
                        // becomes {"a":1,"tapsdk_login_type":"cloud"}. Track info that is not a
                        // JSON object throws here and lands in the catch below.
                        JSONObject trackJson = new JSONObject(request.getTrackInfo());
                        trackJson.put("tapsdk_login_type", LoginManager.instance.getLoginTypeName());
                        String trackInfo = trackJson.toString();
                        Intrinsics.checkNotNullExpressionValue(trackInfo, "JSONObject(it.trackInfo)\u2026             }.toString()");
                        request.setTrackInfo(trackInfo);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("request", request);
                        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                        Fragment fragment = handler.createFragment();
                        fragment.setArguments(bundle);
                        transaction.add(android.R.id.content, fragment, "login_fragment");
                        transaction.commit();
                        return;

                    }
                }
            } catch (Exception e) {
                // Errors are logged rather than failing the login, and control falls through to
                // the web flow.
                Logger.e("TapLoginLog", "login handler error", e);
            }

            startLogin(activity, request);
            unit = Unit.INSTANCE;
        } else {
            unit = null;
        }
        if (unit == null) {
            LoginManager.instance.failLogin(request, new TapTapException("request cannot be null"));
            activity.finish();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The request travels as the "request" extra, which resumeLogin reads back inside the
         * started activity.
         */
        public final void launch(@NotNull Context context, @NotNull LoginRequest request) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(request, "request");
            Intent intent = new Intent(context, TapTapLoginActivity.class);
            intent.putExtra("request", request);
            context.startActivity(intent);
        }
    }

    public static interface LoginRequestCallback {
        void onRequest(@NotNull LoginRequest request);
    }
}
