/*
 * Holds process-wide login state in static fields on one singleton and drives two flows.
 * requestAuthorization yields only an AccessToken, while loginWithScopes also fetches the profile
 * and stores a LoginUser. Both build a LoginRequest in launchLoginRequest and open the login UI
 * through LoginLauncher. handleRedirect receives the result and either exchanges an auth code
 * (exchangeAuthCode, then AuthCallback) or uses a returned token; completeAuthorization then
 * finishes the login. Each outcome routes by request.isAuth() to tokenCallback or userCallback,
 * which is fired and then set to null. init must run first: getClientId and getNetworkClient throw
 * before it, and the login entry points and getCurrentUser check it.
 */
package login;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.taptap.sdk.kit.internal.exception.TapTapException;

import device.DeviceInfo;
import account.AccessToken;
import account.LoginUser;
import login.bean.LoginRequest;
import login.bean.LoginResult;
import login.net.NetworkClient;
import compliance.identity.ComplianceProvider;
import callback.LoginCallback;
import log.Logger;
import session.SessionUtils;
import ui.system.SystemExtKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;
import org.koin.mp.KoinPlatformTools;

import java.util.List;
import java.util.UUID;

/**
 * Orchestrates the login flow (local token restore, authorization, cloud/client routing).
 */
public final class LoginManager implements KoinComponent {
    public static final LoginManager instance = new LoginManager();
    /**
     * Created in init; getNetworkClient throws until then.
     */
    private static NetworkClient networkClient;
    private static String clientId;
    private static int region;
    /**
     * Guards init, so a second call only logs a warning and keeps the first clientId and region.
     */
    private static boolean initialized;
    /**
     * Non-null while an authorization request is pending. requestAuthorization rejects new
     * requests until success, cancel or failure clears it.
     */
    private static LoginCallback<AccessToken> tokenCallback;
    /**
     * loginWithScopes sets this without checking for a pending login, so a new call replaces the
     * callback of an earlier one.
     */
    private static LoginCallback<LoginUser> userCallback;
    /**
     * Resolved from Koin on first read, not when the class loads.
     */
    private static final Lazy complianceProvider$delegate;
    /**
     * Empty means not yet generated. ensureSessionId fills it lazily, and requestAuthorization
     * replaces it for each accepted request.
     */
    private static volatile String sessionId;
    /**
     * Defaults to WEB. LoginLauncher changes it according to which strategy handles the request,
     * and getLoginTypeName reports it.
     */
    private static LoginType loginType;

    private LoginManager() {
    }

    @NotNull
    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    static {
        // The lookup goes through the root Koin scope, so a ComplianceProvider must be registered
        // there by the time launchLoginRequest first reads the provider.
        Koin koin = instance.getKoin();
        LazyThreadSafetyMode lazyMode = KoinPlatformTools.INSTANCE.defaultLazyMode();
        Scope scope = koin.getScopeRegistry().getRootScope();
        final class ComplianceLookup extends Lambda implements Function0 {
            public ComplianceLookup() {
                super(0);
            }

            @Override
            public final Object invoke() {
                return scope.get(Reflection.getOrCreateKotlinClass(ComplianceProvider.class), (Qualifier) null, (Function0) null);
            }
        }
        complianceProvider$delegate = LazyKt.lazy(lazyMode, new ComplianceLookup());
        sessionId = "";
        loginType = LoginType.WEB;
    }

    /**
     * Static accessors used by ProfileFetchCallback to read and clear the user callback.
     */
    public static final LoginCallback getUserCallback() {
        return userCallback;
    }

    /**
     * Static bridges that let package callbacks reach private members: getSessionId serves
     * ProfileFetchCallback, and handleToken serves AuthCallback.
     */
    public static final String getSessionId(LoginManager manager) {
        return manager.ensureSessionId();
    }

    public static final void handleToken(LoginManager manager, AccessToken token, LoginRequest request, Function0<Unit> callback) {
        manager.completeAuthorization(token, request, callback);
    }

    public static final void setUserCallback(LoginCallback callback) {
        LoginManager.userCallback = callback;
    }

    /**
     * Throws Kotlin's UninitializedPropertyAccessException before init; the null assignment after
     * it is never reached.
     */
    public final NetworkClient getNetworkClient() {
        NetworkClient client = networkClient;
        if (client == null) {
            Intrinsics.throwUninitializedPropertyAccessException("networkClient");
            client = null;
        }

        return client;
    }

    public final int getRegion() {
        return region;
    }

    @NotNull
    public final String getClientId() {
        String id = clientId;
        if (id == null) {
            Intrinsics.throwUninitializedPropertyAccessException("clientId");
            id = null;
        }

        return id;
    }

    /**
     * Requires init. Returns whatever UserSession holds: the account init restored, or one a later
     * login stored.
     */
    @Nullable
    public final LoginUser getCurrentUser() {
        this.ensureInitialized();
        return UserSession.INSTANCE.getCurrentAccount();
    }

    /**
     * The saved account is restored before the token refresh starts. The refresh can then replace
     * it through SaveTokenAction or clear it through InvalidGrantHandler. The init report is sent
     * only once, because initialized blocks a second pass.
     */
    public final void init(@NotNull final String clientId, int region) {
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        if (LoginManager.initialized) {
            Logger.w("TapLogin", "LoginManager is already initialized, do not init again");
        } else {
            UserSession.INSTANCE.restoreAccount();
            LoginManager.clientId = clientId;
            LoginManager.region = region;
            networkClient = new NetworkClient(clientId, region);
            this.getNetworkClient().refreshToken(SaveTokenAction.instance, InvalidGrantHandler.instance);
            LoginManager.initialized = true;
            LoginReporter.INSTANCE.reportInit();
        }
    }

    /**
     * Thrown through rethrow, so the exception leaves without a throws clause on this method or
     * its callers.
     */
    private final void ensureInitialized() {
        try {
            if (!LoginManager.initialized) {
                throw new TapTapException("TapLogin has not been initialized!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Only one authorization may be pending: a second call fails its own callback at once and
     * leaves the first untouched. Each accepted call gets a fresh session id. The request is
     * marked auth, so every outcome goes to tokenCallback.
     */
    public final void requestAuthorization(@NotNull Activity activity, @NotNull String[] scopes, boolean flowPreApproved, @NotNull LoginCallback<AccessToken> callback) throws JSONException {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(scopes, "scopes");
        Intrinsics.checkNotNullParameter(callback, "callback");

        this.ensureInitialized();
        if (LoginManager.tokenCallback != null) {
            callback.onFailure(new TapTapException("Another auth request is in progress"));
        } else {
            LoginManager.tokenCallback = callback;
            LoginManager.sessionId = SessionUtils.generateSessionId();
            this.launchLoginRequest(activity, scopes, flowPreApproved, true);
        }
    }

    /**
     * Unlike requestAuthorization, this keeps any existing session id and does not reject
     * overlapping calls. launchLoginRequest appends the compliance scope for it.
     */
    public final void loginWithScopes(@NotNull Activity activity, @NotNull String[] scopes, @NotNull LoginCallback<LoginUser> callback) throws JSONException {
        this.ensureInitialized();
        LoginManager.userCallback = callback;
        this.launchLoginRequest(activity, scopes, false, false);
    }

    /**
     * Handles the login UI's result. A null request or result, or a state that differs from the
     * one generated in launchLoginRequest, fails the login.
     */
    public final void handleRedirect(@NotNull Context context, @Nullable LoginRequest request, @Nullable LoginResult result) {
        Intrinsics.checkNotNullParameter(context, "context");
        String defaultMessage = "Fail to login";

        String errorText;
        if (request != null && result != null && Intrinsics.areEqual(request.getState(), result.getState())) {
            if (result.isCancelled()) {
                this.cancelLogin(request);
                return;
            }

            CharSequence error = result.getError();
            boolean noError;
            // An empty error string counts as no error.
            if (error != null && error.length() != 0) {
                noError = false;
            } else {
                noError = true;
            }
            if (noError) {
                // ProfileFetchCallback runs the tip after the profile is stored; auth requests
                // never run it.
                Function0 showLoggedInTip = new ShowLoggedInTip(result, context);
                String codeText = result.getCode();
                Unit unit;
                // An auth code is used in preference to a token when both are present; with
                // neither, the login fails.
                if (codeText != null) {
                    LoginManager.instance.exchangeAuthCode(codeText, request, showLoggedInTip);
                    unit = Unit.INSTANCE;
                } else {
                    AccessToken token = result.getAccessToken();
                    if (token != null) {
                        LoginManager.instance.completeAuthorization(token, request, showLoggedInTip);
                        unit = Unit.INSTANCE;
                    } else {
                        unit = null;
                    }
                }
                if (unit == null) {
                    this.failLogin(request, new TapTapException("Fail to login"));
                }
            } else {
                // access_denied is treated as a user cancel rather than a failure. Any other error
                // text becomes the exception message, e.g. error "server_error" fails with the
                // message "server_error".
                if (Intrinsics.areEqual(result.getError(), "access_denied")) {
                    this.cancelLogin(request);
                } else {
                    if ((errorText = result.getError()) != null) {
                        defaultMessage = errorText;
                    }
                    this.failLogin(request, new TapTapException(defaultMessage));
                }
            }
        } else {
            this.failLogin(request, new TapTapException("Fail to login"));
        }
    }

    /**
     * Routes by request.isAuth(), and a null request takes the user-login path. Only that path
     * sends a cancel report. Either way the callback is cleared, so a later login can start.
     */
    public final void cancelLogin(@Nullable LoginRequest request) {
        if (request != null ? request.isAuth() : false) {
            LoginCallback<AccessToken> tokenCb = LoginManager.tokenCallback;
            if (tokenCb != null) {
                tokenCb.onCancel();
            }

            LoginManager.tokenCallback = null;
        } else {
            LoginReporter.INSTANCE.reportCancel("loginWithScopes", LoginManager.instance.ensureSessionId(), MapsKt.mapOf(TuplesKt.to("login_type", this.getLoginTypeName())));
            LoginCallback cb = LoginManager.userCallback;
            if (cb != null) {
                cb.onCancel();
            }

            LoginManager.userCallback = null;
        }
    }

    /**
     * Same routing as cancelLogin. The user-login path also reports the failure with code -1 and
     * the exception message. Clearing tokenCallback lets requestAuthorization accept a new
     * request.
     */
    public final void failLogin(@Nullable LoginRequest request, @NotNull TapTapException exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (request != null ? request.isAuth() : false) {
            LoginCallback<AccessToken> tokenCb = LoginManager.tokenCallback;
            if (tokenCb != null) {
                tokenCb.onFailure(exception);
            }

            LoginManager.tokenCallback = null;
        } else {
            String session = this.ensureSessionId();
            Pair[] params = new Pair[]{TuplesKt.to("login_type", this.getLoginTypeName())};
            LoginReporter.INSTANCE.reportFail("loginWithScopes", session, MapsKt.mapOf(params), -1, exception.getMessage());
            LoginCallback userCb = LoginManager.userCallback;
            if (userCb != null) {
                userCb.onFailure(exception);
            }

            LoginManager.userCallback = null;
        }
    }

    public final void setLoginType(@NotNull LoginType loginType) {
        Intrinsics.checkNotNullParameter(loginType, "<set-?>");
        LoginManager.loginType = loginType;
    }

    @NotNull
    public final String getLoginTypeName() {

        String name;
        // Maps the current type to the name sent as tapsdk_login_type and login_type.
        switch(loginType) {
            case CLIENT:
                name = "mobile_client";
                break;
            case CLOUD:
                name = "cloud";
                break;
            case WEB:
                name = "embedded_web";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return name;

    }

    /**
     * Builds the query text carried in the request. For example, client "abc", scopes [a, b],
     * portrait and not pre-approved give biz_source=GAME&client_id=abc&uuid=<device
     * uuid>&name=TapLoginAndroid&scopes=a,b&session_id=<id>&session_type=tapsdk&tapsdk_login_type=embedded_web&orientation=vertical&version=4.4.2&version_code=404020000&preapproved=0.
     * Values are appended without URL encoding.
     */
    private final String buildAuthUrl(Activity activity, boolean autoApproved, List<String> scopeList) {
        StringBuilder appendUrl = new StringBuilder("biz_source=GAME&client_id=");
        appendUrl.append(this.getClientId());
        appendUrl.append("&");
        appendUrl.append("uuid=");
        appendUrl.append(DeviceInfo.INSTANCE.getUuid());
        appendUrl.append("&");
        appendUrl.append("name=");
        appendUrl.append("TapLoginAndroid");
        appendUrl.append("&");
        appendUrl.append("scopes=");
        // A limit of -1 joins every scope with no truncation.
        String value = CollectionsKt.joinToString(scopeList, ",", "", "", -1, "...", null);
        appendUrl.append(value);
        appendUrl.append("&");
        appendUrl.append("session_id=");
        appendUrl.append(this.ensureSessionId());
        appendUrl.append("&");
        appendUrl.append("session_type=tapsdk");
        appendUrl.append("&");
        appendUrl.append("tapsdk_login_type=");
        appendUrl.append(this.getLoginTypeName());
        appendUrl.append("&");
        appendUrl.append("orientation=");
        int orientation = activity.getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, is reported as horizontal.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            value = "vertical";
        } else {
            value = "horizontal";
        }

        appendUrl.append(value);
        appendUrl.append("&");
        appendUrl.append("version=");
        appendUrl.append("4.4.2");
        appendUrl.append("&");
        appendUrl.append("version_code=");
        appendUrl.append(404020000);
        appendUrl.append("&");
        appendUrl.append("preapproved=");
        appendUrl.append(autoApproved ? 1 : 0);
        return appendUrl.toString();
    }

    /**
     * Carries the same scopes, session and login type as the URL, as JSON, e.g.
     * {"scopes":"a,b","session_id":"<id>","session_type":"tapsdk","tapsdk_client_id":"abc","tapsdk_login_type":"embedded_web"}.
     */
    private final String buildScopeJson(List<String> scopes) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("scopes", CollectionsKt.joinToString(scopes, ",", "", "", -1, "...", null));
        jsonObj.put("session_id", this.ensureSessionId());
        jsonObj.put("session_type", "tapsdk");
        jsonObj.put("tapsdk_client_id", this.getClientId());
        jsonObj.put("tapsdk_login_type", this.getLoginTypeName());
        String json = jsonObj.toString();
        Intrinsics.checkNotNullExpressionValue(json, "JSONObject().apply {\n   …e())\n        }.toString()");
        return json;
    }

    private final ComplianceProvider getComplianceProvider() {
        return (ComplianceProvider) complianceProvider$delegate.getValue();
    }

    /**
     * Generates and stores a session id on first use. The URL, the JSON and the reports of one
     * login then share it until requestAuthorization replaces it.
     */
    private final String ensureSessionId() {
        String id = sessionId;
        boolean isEmpty;
        if (id.length() == 0) {
            isEmpty = true;
        } else {
            isEmpty = false;
        }

        if (isEmpty) {
            id = SessionUtils.generateSessionId();
            sessionId = id;
        }

        return id;
    }

    /**
     * Reports the code before exchanging it. A null request gives empty track info and an empty
     * code verifier.
     */
    private final void exchangeAuthCode(String authCode, LoginRequest request, Function0<Unit> callback) {
        String trackInfo;
        if (request == null || (trackInfo = request.getTrackInfo()) == null) {
            trackInfo = "";
        }
        LoginReporter.INSTANCE.reportAuthorizationCodeSuccess(trackInfo);
        NetworkClient client = this.getNetworkClient();
        String codeVerifier;
        if (request != null) {
            codeVerifier = request.getCodeVerifier();
        } else {
            codeVerifier = null;
        }

        if (codeVerifier == null) {
            codeVerifier = "";
        }

        client.loginWithCode(authCode, codeVerifier, new AuthCallback(request, callback));
    }

    /**
     * Auth requests end here with the raw token; other requests fetch the profile first and finish
     * in ProfileFetchCallback. A null request counts as non-auth.
     */
    private final void completeAuthorization(AccessToken token, LoginRequest request, Function0<Unit> callback) {
        boolean isAuth;
        if (request != null) {
            isAuth = request.isAuth();
        } else {
            isAuth = false;
        }

        LoginCallback tokenCb;
        if (isAuth) {
            tokenCb = LoginManager.tokenCallback;
            if (tokenCb != null) {
                tokenCb.onSuccess(token);
            }
            LoginManager.tokenCallback = null;
        } else {
            NetworkClient client = this.getNetworkClient();
            ProfileFetchCallback callback1 = new ProfileFetchCallback(token, callback, request);
            client.fetchProfile(token, callback1);
        }
    }

    private final void launchLoginRequest(Activity activity, String[] scope, boolean preApproved, boolean isAuth) throws JSONException {
        List<String> scopeList = ArraysKt.toMutableList(scope);
        // The compliance name is added only for user logins and only once. For example, scopes [a]
        // with "compliance_basic" become [a, compliance_basic], while [a, compliance_basic] stays
        // as it is.
        if (!isAuth) {
            ComplianceProvider provider = this.getComplianceProvider();
            if (provider != null) {
                String compliance = provider.getComplianceName();
                if (compliance != null && !scopeList.contains(compliance)) {
                    scopeList.add(compliance);
                }
            }
        }

        // This random state is compared in handleRedirect to match the result to this request.
        String state = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(state, "randomUUID().toString()");
        // The URL and the JSON are built from the final list, so they include any added compliance
        // scope.
        String[] scopesArray = scopeList.toArray(new String[0]);
        // A fresh 128-character random alphanumeric value and the S256 method go into the request.
        // exchangeAuthCode later sends the request's code verifier along with the code.
        LoginRequest request = new LoginRequest(
                state,
                getClientId(),
                scopesArray,
                "4.4.2",
                this.buildAuthUrl(activity, preApproved, scopeList),
                this.buildScopeJson(scopeList),
                getRegion(),
                preApproved,
                null,
                null,
                "1",
                "code",
                "tapoauth://authorize",
                SystemExtKt.randomAlphanumeric(128),
                "S256",
                isAuth
        );
        LoginLauncher.companion.launch(activity, request);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static final <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        // Never returns normally. The RuntimeException return type only lets callers write throw
        // rethrow(x) so the compiler sees the path end.
        throw (T) x;
    }
}
