/*
 * The oauth_proxy that the hello.js browser library calls. It keeps each app's secret on the
 * server, keyed by the app's public client id, does the OAuth2 code and refresh grants and the
 * OAuth1 legs and signed calls that need that secret, and sends the browser back to redirect_uri
 * with the result, or with error and error_message, in the hash.
 */
package cc.veltaza.foundation.webhooks.hello;

import cc.veltaza.foundation.util.UrlUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class HelloOAuthShimServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Source of the nonces that sign builds.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Client id to secret.
	 */
	static final Map<String, String> secrets = new ConcurrentHashMap<>();

	/**
	 * OAuth1 request token to its secret, between the two legs of a login.
	 */
	static final Map<String, String> tokenSecrets = new ConcurrentHashMap<>();

	/**
	 * Fills the registry that getSecret reads; calling again with the same client id replaces its
	 * secret.
	 */
	public static void addSecret(String publicKey, String secret) {
		secrets.put(publicKey, secret);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// POST is handled exactly as GET, so parameters may come in the query or as a form body.
		doGet(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Read before the try so that the error handler can still redirect with them.
		String redirectUri = request.getParameter("redirect_uri");
		String state = request.getParameter("state");
		try {
			// A path parameter marks a proxied API call, which does not use the state at all.
			if (request.getParameter("path") != null) {
				signedCall(request, response);
				return;
			}

			// state is JSON from the browser, e.g. {"client_id":"abc","oauth":{"grant":…}} gives
			// clientId abc, with the provider's endpoints under oauth; an unknown client id fails
			// here as invalid_client before any provider call.
			JsonNode oauth = readState(state);
			String clientId = oauth.path("client_id").asText();
			String secret = getSecret(clientId);
			oauth = oauth.path("oauth");

			// OAuth2. A code is checked before a refresh_token, so a request carrying both is
			// treated as a code exchange.
			if (request.getParameter("code") != null || request.getParameter("refresh_token") != null) {
				Map<String, String> form = new LinkedHashMap<>();
				if (request.getParameter("code") != null) {
					form.put("code", request.getParameter("code"));
					form.put("grant_type", "authorization_code");
				} else {
					form.put("refresh_token", request.getParameter("refresh_token"));
					form.put("grant_type", "refresh_token");
				}
				form.put("client_id", clientId);
				form.put("client_secret", secret);
				form.put("redirect_uri", redirectUri);
				// Whatever fields the provider returns go back to the browser as url-encoded pairs
				// in the hash, with the original state added.
				Map<String, String> answer = readAnswer(call("POST", oauth.path("grant").asText(), join(form)));
				answer.put("state", state);
				response.sendRedirect(redirectUri + "#" + join(answer));
			} else if (request.getParameter("oauth_token") == null) {
				Map<String, String> params = new TreeMap<>();
				params.put("oauth_callback", UrlUtil.addParameter(redirectUri, "state", state));
				Map<String, String> answer = readAnswer(call("POST", sign("POST", oauth.path("request").asText(), params, clientId, secret, null, null), null));
				String token = answer.get("oauth_token");
				// Kept until the browser returns with this token. An answer lacking the token or
				// its secret makes this put throw, because ConcurrentHashMap refuses nulls, and
				// the request ends as server_error.
				tokenSecrets.put(token, answer.get("oauth_token_secret"));
				response.sendRedirect(UrlUtil.addParameter(oauth.path("auth").asText(), "oauth_token", token));
			} else {
				String token = request.getParameter("oauth_token");
				// remove lets each request token be used once; an unknown token gives a null
				// secret, which sign treats as empty.
				String tokenSecret = tokenSecrets.remove(token);
				Map<String, String> params = new TreeMap<>();
				params.put("oauth_verifier", request.getParameter("oauth_verifier"));
				Map<String, String> answer = readAnswer(call("POST", sign("POST", oauth.path("token").asText(), params, clientId, secret, token, tokenSecret), null));
				// Packs the result for later signed calls, e.g. token t1, secret s1 and client abc
				// give "t1:s1@abc", the form signedCall splits.
				String accessToken = answer.get("oauth_token") + ":" + answer.get("oauth_token_secret") + "@" + clientId;
				response.sendRedirect(redirectUri + "#access_token=" + encode(accessToken) + "&state=" + encode(state));
			}
		} catch (Exception e) {
			// A ShimException carries an OAuth error code; any other failure is server_error.
			String code = e instanceof ShimException ? ((ShimException) e).code : "server_error";
			// Without a redirect_uri there is nowhere to send the browser, so the error becomes a
			// plain 400.
			if (StringUtils.isBlank(redirectUri)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, code + ": " + e.getMessage());
			} else {
				response.sendRedirect(redirectUri + "#error=" + encode(code) + "&error_message=" + encode(String.valueOf(e.getMessage())) + "&state="
						+ encode(StringUtils.defaultString(state)));
			}
		}
	}

	/**
	 * An OAuth1 API call: path is the provider's URL, access_token is "token:secret@clientId".
	 */
	void signedCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// With access_token "t1:s1@abc" this gives clientId abc, token t1 and tokenSecret s1.
		String accessToken = StringUtils.defaultString(request.getParameter("access_token"));
		String clientId = StringUtils.substringAfterLast(accessToken, "@");
		String token = StringUtils.substringBefore(accessToken, ":");
		String tokenSecret = StringUtils.substringBetween(accessToken, ":", "@");
		// The method defaults to GET and is upper-cased for both the signature base string and the
		// connection.
		String method = StringUtils.defaultIfBlank(request.getParameter("method"), "get").toUpperCase();

		// Signs the path's own query together with the oauth parameters.
		String url = sign(method, request.getParameter("path"), new TreeMap<String, String>(), clientId, getSecret(clientId), token, tokenSecret);
		// then=redirect hands the signed URL to the browser instead of fetching it here.
		if ("redirect".equals(request.getParameter("then"))) {
			response.sendRedirect(url);
			return;
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		// The provider's status, content type and body, an error body included, are passed through
		// as they come.
		response.setStatus(connection.getResponseCode());
		response.setContentType(connection.getContentType());
		InputStream in = answerStream(connection);
		if (in != null) {
			ByteStreams.copy(in, response.getOutputStream());
		}
	}

	/**
	 * Any failure to parse becomes invalid_request.
	 */
	static JsonNode readState(String state) throws ShimException {
		try {
			return mapper.readTree(state);
		} catch (Exception e) {
			throw new ShimException("invalid_request", "Missing or unreadable state");
		}
	}

	static String getSecret(String clientId) throws ShimException {
		String secret = secrets.get(clientId);
		if (secret == null) {
			throw new ShimException("invalid_client", "Unknown client id " + clientId);
		}
		return secret;
	}

	/**
	 * Sends the request, with form as an url-encoded body when given, and reads the provider's
	 * answer; a refusal is a ShimException.
	 */
	static String call(String method, String url, String form) throws IOException, ShimException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the status first lets answerStream pick the input or error stream.
		int status = connection.getResponseCode();
		InputStream in = answerStream(connection);
		String body = in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
		// Any status of 400 or more, e.g. 401 with body {"error":"x"}, becomes access_denied
		// carrying the status and body, which doGet sends on as error_message.
		if (status >= 400) {
			throw new ShimException("access_denied", "The provider answered " + status + ": " + body);
		}
		return body;
	}

	/**
	 * The body of the provider's answer, an error's too; null when there is none.
	 */
	static InputStream answerStream(HttpURLConnection connection) throws IOException {
		// getInputStream throws on 400 and above, so those read the error stream, which may be
		// null.
		return connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
	}

	/**
	 * The fields of a JSON or url-encoded answer.
	 */
	static Map<String, String> readAnswer(String body) throws IOException {
		Map<String, String> answer = new LinkedHashMap<>();
		// A leading { after trimming means JSON, and top-level fields become text, e.g.
		// {"expires_in":3600} gives "3600". Anything else is url-encoded pairs: "a=1&b=x%20y"
		// gives a=1 and b="x y". An empty body gives an empty map.
		if (body.trim().startsWith("{")) {
			for (Iterator<Map.Entry<String, JsonNode>> fields = mapper.readTree(body).fields(); fields.hasNext();) {
				Map.Entry<String, JsonNode> field = fields.next();
				answer.put(field.getKey(), field.getValue().asText());
			}
		} else {
			for (String pair : StringUtils.split(body.trim(), "&")) {
				answer.put(URLDecoder.decode(StringUtils.substringBefore(pair, "="), "UTF-8"), URLDecoder.decode(StringUtils.substringAfter(pair, "="), "UTF-8"));
			}
		}
		return answer;
	}

	/**
	 * Signs the call with HMAC-SHA1 as OAuth 1.0a does, and gives back the URL with the oauth
	 * parameters added to its query.
	 */
	static String sign(String method, String url, Map<String, String> params, String consumerKey, String consumerSecret, String token, String tokenSecret) throws Exception {
		// params is changed in place: the oauth entries, and the signature at the end, are added
		// to the caller's map.
		params.put("oauth_consumer_key", consumerKey);
		// A nonce of 32 letters and digits from SecureRandom; the timestamp is in seconds.
		params.put("oauth_nonce", RandomStringUtils.random(32, 0, 0, true, true, null, RANDOM));
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		params.put("oauth_version", "1.0");
		if (token != null) {
			params.put("oauth_token", token);
		}

		// The base URL leaves out the query. The query's pairs join the signed set but stay in the
		// URL and out of params, so they are not added twice.
		String base = StringUtils.substringBefore(url, "?");
		// TreeMap keeps keys sorted, so join gives them in key order.
		Map<String, String> all = new TreeMap<>(params);
		if (url.contains("?")) {
			all.putAll(readAnswer(StringUtils.substringAfter(url, "?")));
		}
		// e.g. "POST&" + encoded base URL + "&" + encoded sorted pairs, so the pairs end up
		// encoded twice.
		String baseString = method + "&" + encode(base) + "&" + encode(join(all));

		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the encoded consumer secret, "&", then the encoded token secret; with no
		// token secret, as in the first leg, it ends in a bare "&".
		mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(StringUtils.defaultString(tokenSecret))).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		params.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8))));
		// Adds every param, the signature included, after "?" or "&" as the URL needs.
		return url + (url.contains("?") ? "&" : "?") + join(params);
	}

	/**
	 * Pairs in the map's own order, key and value each encoded and joined by "&"; e.g. {a=1, b=x
	 * y} gives a=1&b=x%20y, and a null value becomes empty.
	 */
	static String join(Map<String, String> map) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			builder.append(builder.length() == 0 ? "" : "&").append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
		}
		return builder.toString();
	}

	/**
	 * Percent-encoding as RFC 3986 and OAuth 1.0a want it.
	 */
	static String encode(String value) throws UnsupportedEncodingException {
		// URLEncoder does form encoding; swapping + for %20, * for %2A and %7E back to ~ turns it
		// into RFC 3986 form, e.g. "a b*~" becomes a%20b%2A~. null encodes as empty.
		return URLEncoder.encode(StringUtils.defaultString(value), "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * Carries an OAuth error code, such as invalid_client, that doGet returns as error.
	 */
	static class ShimException extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		ShimException(String code, String message) {
			super(message);
			this.code = code;
		}
	}
}
