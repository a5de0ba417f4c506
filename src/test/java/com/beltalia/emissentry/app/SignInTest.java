/*
 * Drives sign-in through the login WebView: tests call start(), read the WebView's last loaded URL
 * and pass tokens to signIn. They check the authorize URL and its saved base, and that an
 * undecodable token reloads the login page. They also check the toasts for no network and for a
 * failed host lookup. Without the activity, they check which claims AuthResponseHolder decodes and
 * that malformed input gives null.
 */
package com.beltalia.emissentry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltalia.emissentry.app.entities.AuthenticationResponse;
import com.beltalia.emissentry.app.fragments.CertificateStatusFragment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in through the identity server's login page, and the rules of decoding its token.
 */
public class SignInTest extends SentryTestBase {

    WebView webView() {
        return activity.findViewById(R.id.login_web_view);
    }

    @Test
    public void signInShowsTheCertificateStatusOfTheTokensUser() throws Exception {
        start();
        String loginUrl = shadowOf(webView()).getLastLoadedUrl();
        // client_id=emissentry must be the first query parameter, directly after the default base
        // URL from resources.
        assertTrue(loginUrl.startsWith(app.getString(R.string.identity_server_base_url) + "?client_id=emissentry&"));
        // form_post asks the server to post the token back in a form body instead of in the
        // redirect URL.
        assertTrue(loginUrl.contains("&response_mode=form_post"));

        signIn(token("Ann Smith", ROLE));

        CertificateStatusFragment status = (CertificateStatusFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertEquals("Ann Smith", status.authenticationResponse.getUserName());
        // 50123 and 41 are not passed to token() here, so they are claims that helper fills in
        // itself.
        assertEquals(50123, status.authenticationResponse.getCdbNumber());
        assertEquals(41, status.authenticationResponse.getUserInRoleId());
        assertEquals(app.getString(R.string.no_certificates_installed),
                ((android.widget.TextView) activity.findViewById(R.id.certificate_status)).getText().toString());
    }

    @Test
    public void loginPageComesFromTheSavedIdentityServer() {
        app.getSharedPreferences(app.getString(R.string.com_beltalia_sentry_server_details), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.sharedpreferences_identity_server_url),
                        "https://login.beltalia.example/testing/connect/authorize").commit();
        start();

        // The '?' right after the saved path shows that the query is appended to the saved URL in
        // place of the default base.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("https://login.beltalia.example/testing/connect/authorize?"));
    }

    @Test
    public void tokenThatDoesNotDecodeReloadsTheLoginPage() {
        start();
        String loginUrl = shadowOf(webView()).getLastLoadedUrl();
        // Loading the redirect URI makes it the last loaded URL, so the check below passes only if
        // the failed sign-in loads the login URL again.
        webView().loadUrl(app.getString(R.string.redirect_uri_value));

        signIn("not-a-token");

        assertEquals(loginUrl, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Login").isVisible());
    }

    @Test
    public void noNetworkAndUnreachableHostAreSaid() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        assertEquals(app.getString(R.string.no_network_available), ShadowToast.getTextOfLatestToast());

        // Fires the client's error callback as the WebView would on a failed DNS lookup of the
        // identity server.
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "lookup",
                app.getString(R.string.identity_server_base_url));
        assertEquals(app.getString(R.string.host_unreachable), ShadowToast.getTextOfLatestToast());
        assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void tokenDecodingRules() throws Exception {
        AuthResponseHolder holder = new AuthResponseHolder();
        String token = token("Ann Smith", ROLE);
        AuthenticationResponse decoded = holder.decodeAuthenticationResponse(token);
        assertEquals(token, decoded.getAccessToken());
        assertEquals("9b2f0c1e-org", decoded.getOrganisationGuid());
        assertEquals(7, decoded.getUserInRoleProfileId());
        assertEquals("hashed-pw", decoded.getHashedCredentials());
        assertEquals("1765940000", decoded.getLastLogin());
        assertEquals("pwd", decoded.getLastLoginMode());
        assertEquals(decoded, holder.response);

        // A string without a JWT's dot-separated parts gives null instead of throwing.
        assertNull(new AuthResponseHolder().decodeAuthenticationResponse("no JWT at all"));
        String notJson = Base64.getUrlEncoder().withoutPadding().encodeToString("{not json".getBytes(StandardCharsets.UTF_8));
        // A three-part token whose middle part is base64url of broken JSON also gives null, so a
        // parse failure is not thrown to the caller.
        assertNull(new AuthResponseHolder().decodeAuthenticationResponse("eyJhbGciOiJSUzI1NiJ9." + notJson + ".c2ln"));
    }
}
