/*
 * Stand-in for a real sign-in service, for tests: OAuth2 /oauth2/auth and /oauth2/token, OAuth1
 * /oauth1/request, /oauth1/auth and /oauth1/token with HMAC-SHA1 signatures, and the signed
 * resource /me. It knows one client id and secret, the pair it was started with.
 * Run: OAuthProviderStub PORT CLIENT_ID CLIENT_SECRET
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthProviderStub extends Stub {
	final String clientId, clientSecret;
	/** Issued codes and refresh tokens, OAuth1 tokens to their secrets, callbacks and verifiers. */
	final Map<String, String> codes = new ConcurrentHashMap<>(), tokenSecrets = new ConcurrentHashMap<>(), callbacks = new ConcurrentHashMap<>();

	public OAuthProviderStub(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	@Override
	void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		TreeMap<String, String> params = form(exchange.getRequestURI().getRawQuery());
		params.putAll(form(body(exchange)));

		if (path.equals("/oauth2/auth")) {
			// Issues a code without checking client_id, response_type or redirect_uri and without
			// any user step. A real OAuth2 provider checks the client and the redirect URI first.
			String code = issue("code");
			redirect(exchange, params.get("redirect_uri") + "?code=" + code + "&state=" + encode(params.get("state")));
		} else if (path.equals("/oauth2/token")) {
			// Codes and refresh tokens share one map, and this call checks neither redirect_uri
			// nor which client a code was issued to, as a real provider must.
			String grant = params.get("grant_type").equals("refresh_token") ? params.get("refresh_token") : params.get("code");
			if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))) {
				respond(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
			} else if (codes.remove(grant) == null) {
				respond(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			} else {
				respond(exchange, 200, "application/json", "{\"access_token\":\"" + issue("access") + "\",\"expires_in\":3600,\"refresh_token\":\"" + issue("refresh") + "\"}");
			}
		} else if (path.equals("/oauth1/auth")) {
			String token = params.get("oauth_token");
			String verifier = issue("verifier");
			codes.put(token, verifier);
			String callback = callbacks.get(token);
			redirect(exchange, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
		} else if (!verify(exchange, params)) {
			respond(exchange, 401, "text/plain", "invalid signature");
		} else if (path.equals("/oauth1/request")) {
			String token = issue("request");
			callbacks.put(token, params.get("oauth_callback"));
			respond(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + secretFor(token) + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth1/token") && params.get("oauth_verifier").equals(codes.remove(params.get("oauth_token")))) {
			String token = issue("access");
			respond(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + secretFor(token));
		} else if (path.equals("/me") && tokenSecrets.containsKey(params.get("oauth_token"))) {
			respond(exchange, 200, "application/json", "{\"id\":\"1\",\"name\":\"Stand-in User\"}");
		} else {
			respond(exchange, 400, "text/plain", "invalid request");
		}
	}

	/**
	 * A new random value; refresh tokens and codes are kept until used.
	 */
	String issue(String kind) {
		String value = kind + UUID.randomUUID().toString().replace("-", "");
		if (kind.equals("code") || kind.equals("refresh")) {
			codes.put(value, kind);
		}
		return value;
	}

	String secretFor(String token) {
		String secret = UUID.randomUUID().toString().replace("-", "");
		tokenSecrets.put(token, secret);
		return secret;
	}

	/**
	 * Checks the consumer key and the HMAC-SHA1 signature over the method, URL and parameters.
	 */
	boolean verify(HttpExchange exchange, TreeMap<String, String> params) throws Exception {
		// Unlike a real OAuth1 provider, this check does not test timestamp or nonce, and a
		// parameter name that repeats keeps only one value.
		String signature = params.remove("oauth_signature");
		if (signature == null || !clientId.equals(params.get("oauth_consumer_key"))) {
			return false;
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
		String tokenSecret = params.containsKey("oauth_token") ? tokenSecrets.get(params.get("oauth_token")) : "";
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(clientSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return signature.equals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
	}

	static String encode(String value) throws Exception {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	public static void main(String[] args) throws Exception {
		new OAuthProviderStub(args[1], args[2]).start(Integer.parseInt(args[0]));
	}
}
