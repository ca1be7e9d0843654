/*
 * Tests the hello OAuth shim end to end. The shim reads the provider URLs and client id from the
 * JSON state, talks to the OAuth stub, and redirects back to the redirect_uri page with tokens or
 * an error in the fragment. It also proxies signed OAuth1 calls.
 */
package cc.veltaza.foundation.webhooks.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.veltaza.foundation.Http;
import cc.veltaza.foundation.utility.TestServices;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shim in the server started by ProfoundServer.start, with the stand-in provider; secrets come
 * from ProfoundConfiguration.socialSecrets.
 */
public class HelloOAuthShimTest {
	static final String PAGE = "http://app.example.org/redirect.html";
	static final String SHIM = TestServices.BASE + "/helloshim?redirect_uri=" + encode(PAGE);
	/**
	 * %s takes the client id; grant is the token URL to which the shim posts the code or refresh
	 * token.
	 */
	static final String OAUTH2 = "{\"client_id\":\"%s\",\"oauth\":{\"version\":2,\"grant\":\"" + TestServices.OAUTH + "/oauth2/token\"}}";
	/**
	 * OAuth 1.0a state that names the request, authorize and access-token URLs.
	 */
	static final String OAUTH1 = "{\"client_id\":\"client-1\",\"oauth\":{\"version\":\"1.0a\",\"request\":\"" + TestServices.OAUTH + "/oauth1/request\",\"auth\":\""
			+ TestServices.OAUTH + "/oauth1/auth\",\"token\":\"" + TestServices.OAUTH + "/oauth1/token\"}}";

	@BeforeClass
	public static void start() throws Exception {
		TestServices.start();
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The decoded Location of a redirect.
	 */
	static String follow(String url) throws Exception {
		Http http = Http.get(url);
		assertEquals(http.body, 302, http.status);
		return URLDecoder.decode(http.header("Location"), "UTF-8");
	}

	static String param(String url, String name) {
		// Takes the value after ?, & or # up to the next &. If the name is absent the regex
		// matches nothing and the whole url comes back unchanged.
		return url.replaceAll(".*[?&#]" + name + "=([^&]*).*", "$1");
	}

	@Test
	public void oauth2LoginAndRefresh() throws Exception {
		String state = String.format(OAUTH2, "client-1");
		// The stub's auth page hands out a code at once, with no user step.
		String code = param(follow(TestServices.OAUTH + "/oauth2/auth?redirect_uri=" + encode(PAGE) + "&state=x"), "code");
		String login = follow(SHIM + "&code=" + code + "&state=" + encode(state));
		// The braces are escaped because the state sits inside a regex; the shim echoes the state
		// after the tokens.
		assertTrue(login, login.matches(PAGE + "#access_token=access\\w+&expires_in=3600&refresh_token=refresh\\w+&state=" + state.replace("{", "\\{")));

		String refreshed = follow(SHIM + "&refresh_token=" + param(login, "refresh_token") + "&state=" + encode(state));
		assertTrue(refreshed, refreshed.startsWith(PAGE + "#access_token=access"));
		// The stub drops each refresh token once it is used, so it refuses an unknown one and the
		// shim reports access_denied.
		assertTrue(follow(SHIM + "&refresh_token=used&state=" + encode(state)).startsWith(PAGE + "#error=access_denied&"));
	}

	@Test
	public void oauth1LoginAndSignedCalls() throws Exception {
		// Called with only the state, the shim fetches a request token and redirects to the auth
		// URL with it.
		String auth = follow(SHIM + "&state=" + encode(OAUTH1));
		assertTrue(auth, auth.startsWith(TestServices.OAUTH + "/oauth1/auth?oauth_token=request"));
		String callback = follow(TestServices.OAUTH + "/oauth1/auth?oauth_token=" + param(auth, "oauth_token"));
		assertTrue(callback, callback.startsWith(PAGE + "?state=" + OAUTH1));

		String login = follow(SHIM + "&oauth_token=" + param(callback, "oauth_token") + "&oauth_verifier=" + param(callback, "oauth_verifier") + "&state=" + encode(OAUTH1));
		String accessToken = param(login, "access_token");
		// The access token packs token, secret and client id as token:secret@client-1. The later
		// calls hand it back so the shim can sign them.
		assertTrue(login, accessToken.matches("access\\w+:\\w+@client-1"));

		String call = TestServices.BASE + "/helloshim?path=" + encode(TestServices.OAUTH + "/me?fields=name") + "&access_token=" + encode(accessToken) + "&method=get&then=";
		Http proxied = Http.get(call + "proxy");
		assertEquals("{\"id\":\"1\",\"name\":\"Stand-in User\"}", proxied.body);
		assertEquals("application/json", proxied.header("Content-Type"));
		// then=redirect returns a Location that gives the same body when fetched.
		assertEquals(proxied.body, Http.get(Http.get(call + "redirect").header("Location")).body);
		// Changing the secret part spoils the signature, so the stub answers 401.
		assertEquals(401, Http.get(call.replace(encode(accessToken), encode(accessToken.replace(":", ":forged"))) + "proxy").status);
	}

	@Test
	public void failuresGoBackToThePage() throws Exception {
		String unknown = follow(SHIM + "&code=c&state=" + encode(String.format(OAUTH2, "nobody")));
		// Each failure comes back as error and error_message in the page fragment: an unknown
		// client id, a secret the provider refuses, or a state that is not JSON.
		assertTrue(unknown, unknown.startsWith(PAGE + "#error=invalid_client&error_message=Unknown client id nobody&state="));
		String refused = follow(SHIM + "&code=c&state=" + encode(String.format(OAUTH2, "client-2")));
		assertTrue(refused, refused.startsWith(PAGE + "#error=access_denied&error_message=The provider answered 401"));
		assertTrue(follow(SHIM + "&code=c&state=nonsense").startsWith(PAGE + "#error=invalid_request&"));

		// Without redirect_uri there is no page to return to, so the shim answers 400 itself.
		Http noPage = Http.get(TestServices.BASE + "/helloshim?code=c&state=nonsense");
		assertEquals(400, noPage.status);
		assertTrue(noPage.body.contains("Missing or unreadable state"));
	}
}
