/*
 * Runs the browser step of a PKCE login inside the app. onCreateView reads the LoginRequest from
 * the arguments and loads the authorize URL in a JavaScript-enabled WebView. The first navigation
 * whose URL starts with the redirect URI goes to finishWithRedirect. That builds a LoginResult
 * from the redirect's query, or a cancelled one for a null URL, hands it to LoginManager and
 * finishes the activity.
 */
package weblogin

import android.app.Activity
import android.app.Fragment
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import login.LoginManager
import login.bean.LoginRequest
import login.bean.LoginResult
import pkce.PkceHelper

/**
 * Embedded web login: loads the authorize page and catches the redirect to request.redirectUri.
 */
class WebLoginFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The arguments must hold a LoginRequest under "request"; without one, the !! throws when
        // the view is created.
        val request = arguments.getParcelable<LoginRequest>("request")!!
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // This is a prefix match, and any other URL loads normally inside the WebView.
                if (!url.startsWith(request.redirectUri)) {
                    return false
                }
                finishWithRedirect(activity, request, url)
                return true
            }
        }
        webView.loadUrl(authorizeUrl(request))
        return webView
    }

    private fun authorizeUrl(request: LoginRequest): String {
        // Like every server address, the page goes to the tapsdk.http.baseUrl server when it is set.
        val base = System.getProperty("tapsdk.http.baseUrl")
            ?: ("https://" + LoginManager.instance.networkClient.oauthHost())
        // trimEnd avoids a double slash when the base ends with /. request.info is appended as it
        // is, and only the redirect URI is encoded here.
        return base.trimEnd('/') + "/oauth2/v1/authorize?" + request.info +
            "&response_type=" + request.responseType +
            "&redirect_uri=" + Uri.encode(request.redirectUri) +
            "&state=" + request.state +
            "&code_challenge=" + PkceHelper.codeChallenge(request.codeVerifier) +
            "&code_challenge_method=" + request.codeChallengeMethod
    }
}

/**
 * Hands the redirect URL (null when the user backed out) to handleRedirect and closes the login
 * screen.
 */
internal fun finishWithRedirect(activity: Activity, request: LoginRequest, url: String?) {
    // A null URL marks the result cancelled and reuses the request's own state.
    val result = if (url == null) {
        LoginResult(request.state, true, null, null, null, null)
    } else {
        val uri = Uri.parse(url)
        // state, error and code come from the redirect's query and are null when absent.
        LoginResult(uri.getQueryParameter("state"), false, uri.getQueryParameter("error"), uri.getQueryParameter("code"), null, url)
    }
    LoginManager.instance.handleRedirect(activity, request, result)
    // The activity is finished only after LoginManager has handled the result.
    activity.finish()
}
