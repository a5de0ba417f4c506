/*
 * Shows a login page in a WebView and turns the token it produces into an AuthenticationResponse
 * for the host. onCreate builds the authorization URL from a stored or default server address,
 * fixed query values and fresh random state and nonce values. onCreateView wipes WebView caches
 * and cookies and installs a client. onActivityCreated loads the URL only when the device is
 * connected. When the page loads a resource whose URL contains a configured file name, the client
 * stops loading, runs a bundled script and decodes its result. Success goes to LoginListener, and
 * failure reloads the login URL. The host must be a SentryActivity that also implements
 * LoginListener.
 */
package com.beltalia.emissentry.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.beltalia.emissentry.app.AuthResponseHolder;
import com.beltalia.emissentry.app.R;
import com.beltalia.emissentry.app.controller.SentryActivity;
import com.beltalia.emissentry.app.entities.AuthenticationResponse;
import com.beltalia.emissentry.app.a.AssetReader;
import com.beltalia.emissentry.app.a.ConnectivityContext;

import java.util.UUID;

/**
 * This is the webview fragment that holds the login page courtesy of the IdentityServer.
 */

public class LoginFragment
    extends Fragment
{
    public static LoginFragment newInstance()
    {
        return new LoginFragment();
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type; it receives the decoded
     * response once login succeeds.
     */
    public interface LoginListener
    {
        void onAuthenticated(AuthenticationResponse _authenticationResponse);
    }

    //<editor-fold desc="Fields">

    public AuthenticationResponse authenticationResponse;

    WebView webView;

    RelativeLayout progressBarContainer;

    /**
     * Built once in onCreate and reused for the first load and for every retry after a failed
     * decode.
     */
    String loginUrl;

    SentryActivity activity;

    LoginListener listener;

    //</editor-fold>

    @Override
    public void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);

        //<editor-fold desc="Build login url">

        SharedPreferences sharedPreferences
                = activity.getSharedPreferences(activity.getString(R.string.com_beltalia_sentry_server_details),
            Context.MODE_PRIVATE);

        // onAttach runs before onCreate, so the activity is already set here. An empty string from
        // the preferences means no custom address is saved, and the built-in base URL is used
        // instead.
        String identityServerUrl
                = sharedPreferences.getString(activity.getString(R.string.sharedpreferences_identity_server_url),
                    "");

        if (identityServerUrl.isEmpty())
        {
            identityServerUrl = activity.getString(R.string.identity_server_base_url);
        }

        // The whole server address goes in as an already-encoded path with no scheme or authority
        // set, so build() yields that address unchanged followed by the encoded query string.
        Uri.Builder builder = new Uri.Builder();
        // State and nonce are new random UUIDs each time onCreate runs, so a re-created fragment
        // sends different values.
        builder = builder.encodedPath(identityServerUrl)
                .appendQueryParameter(activity.getString(R.string.identity_server_client_id_key),
                        activity.getString(R.string.identity_server_client_id_value))
                .appendQueryParameter(activity.getString(R.string.identity_server_response_type_key),
                        activity.getString(R.string.identity_server_response_type_value))
                .appendQueryParameter(activity.getString(R.string.identity_server_scope_key),
                        activity.getString(R.string.identity_server_scope_value))
                .appendQueryParameter(activity.getString(R.string.redirect_uri_key),
                        activity.getString(R.string.redirect_uri_value))
                .appendQueryParameter(activity.getString(R.string.identity_server_state_key),
                        UUID.randomUUID().toString())
                .appendQueryParameter(activity.getString(R.string.identity_server_nonce_key),
                        UUID.randomUUID().toString())
                .appendQueryParameter(activity.getString(R.string.identity_server_response_mode_key),
                        activity.getString(R.string.identity_server_response_mode_value));

        loginUrl = builder.build().toString();

        //</editor-fold>

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
    {
        View root = _inflater.inflate(R.layout.fragment_login, _container, false);

        webView = root.findViewById(R.id.login_web_view);
        progressBarContainer = root.findViewById(R.id.web_view_progress_bar_container);
        ProgressBar progressBar = root.findViewById(R.id.web_view_progress_bar);
        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        // Tints the indeterminate spinner with the primary color using multiply blending.
        progressDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary),
                PorterDuff.Mode.MULTIPLY);

        //<editor-fold desc="Clear all webview previous data and caches">

        webView.clearCache(true);
        // Together with the cache clear above, this drops pages, history and form input from any
        // earlier session; form saving is then turned off.
        webView.clearHistory();
        webView.clearFormData();
        webView.getSettings().setSaveFormData(false);

        webView.getSettings().setDomStorageEnabled(true);
        // JavaScript must be enabled for the login page and for the helper script run through
        // evaluateJavascript.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // API 22 and later remove cookies asynchronously and flush; older versions go through
        // CookieSyncManager to remove them and sync.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(activity);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

        //</editor-fold>

        //<editor-fold desc="Open the login page in the webview">

        webView.setWebViewClient(new WebViewClient()
        {
            public void onPageStarted(WebView _view, String _url, Bitmap _favicon)
            {
                super.onPageStarted(_view, _url, _favicon);
            }

            public boolean shouldOverrideUrlLoading(WebView _view, WebResourceRequest _request)
            {
                return super.shouldOverrideUrlLoading(_view, _request);
            }

            public void onLoadResource (WebView _view, String _url)
            {
                // Only the URL is lowercased, so the configured file name matches only if that
                // resource string is itself lowercase.
                if (!TextUtils.isEmpty(_url) && _url.toLowerCase().contains(activity.getResources()
                        .getString(R.string.bearer_file_name)))
                {
                    // Stops the page and hides it, and shows the spinner while the helper script
                    // extracts the token.
                    webView.stopLoading();
                    webView.setVisibility(View.GONE);

                    progressBarContainer.setVisibility(View.VISIBLE);

                    String js = AssetReader.readAsset(activity, "JSFiles/AccessTokenHelper.js");
                    _view.evaluateJavascript(js, new ValueCallback<String>()
                    {
                        public void onReceiveValue(String s)
                        {
                            // evaluateJavascript hands back a JSON value, so a string result
                            // arrives wrapped in quotes. Every double quote is removed, turning
                            // "\"abc\"" into abc, inner quotes included.
                            s = s.replace("\"", "");
                            AuthResponseHolder authResponseHolder = new AuthResponseHolder();
                            AuthenticationResponse decodedResponse = authResponseHolder.decodeAuthenticationResponse(s);
                            // A null decode means the token was unusable; the login page is loaded
                            // again so the user can retry.
                            if (decodedResponse != null)
                            {
                                authenticationResponse = decodedResponse;

                                listener.onAuthenticated(authenticationResponse);
                            }
                            else
                            {
                                webView.loadUrl(loginUrl);
                            }

                        }
                    });
                }

                super.onLoadResource(_view, _url);
            }

            public void onPageFinished(WebView _view, String _url)
            {
                // History is cleared after every page, so back navigation inside the WebView has
                // nothing to return to.
                _view.clearHistory();
                progressBarContainer.setVisibility(View.GONE);

                super.onPageFinished(_view, _url);
            }

            public void onReceivedError(WebView _view, int _errorCode, String _description, String _failingUrl)
            {
                // On a failed connection or host lookup the page is blanked and the user is told
                // the host is unreachable.
                if ((_errorCode == WebViewClient.ERROR_CONNECT) || (_errorCode == WebViewClient.ERROR_HOST_LOOKUP))
                {
                    webView.loadUrl("about:blank");

                    activity.toast(getString(R.string.host_unreachable));
                }
                else if (_errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME)
                {
                    // Unsupported-scheme errors are dropped without the default handling; every
                    // other code not handled above goes to the superclass.
                    super.onReceivedError(_view, _errorCode, _description, _failingUrl);
                }
            }

            public void onReceivedError(WebView _view, WebResourceRequest _request, WebResourceError _error)
            {
                // The request-based overload (API 23 and later) unpacks code, description and URL
                // into the older handler. It does so for every failing resource, not only the main
                // page.
                onReceivedError(_view, _error.getErrorCode(), _error.getDescription().toString(), _request.getUrl().toString());
            }
        });

        //</editor-fold>

        return root;
    }

    @Override
    public void onActivityCreated(Bundle _savedInstanceState)
    {
        super.onActivityCreated(_savedInstanceState);

        // When offline, nothing is loaded and only a toast is shown.
        if (new ConnectivityContext(activity).isConnected())
        {
            progressBarContainer.setVisibility(View.VISIBLE);
            webView.loadUrl(loginUrl);
        }
        else
        {
            activity.toast(getString(R.string.no_network_available));
        }
    }

    @Override
    public void onAttach(Context _context)
    {
        super.onAttach(_context);

        activity = (SentryActivity) _context;
        // Both casts use the same context, so the host must extend SentryActivity and also
        // implement LoginListener, or attaching throws ClassCastException.
        listener = (LoginListener) _context;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stops any page load while the fragment is not visible.
        webView.stopLoading();
    }

    @Override
    public void onPrepareOptionsMenu(Menu _menu)
    {
        // The menu must contain both items; findItem returns null for a missing one, and this line
        // would then throw.
        _menu.findItem(R.id.settings).setVisible(true);
        _menu.findItem(R.id.end_user_agreement).setVisible(true);
    }
}
