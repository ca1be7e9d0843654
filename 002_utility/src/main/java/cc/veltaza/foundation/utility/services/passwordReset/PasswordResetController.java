/*
 * Runs an email-based password reset in three steps, with Redis holding the shared state. reset
 * stores a random token for one day, locks the address for five minutes, and emails a link built
 * from the caller's URL. validate and updatePassword look that token up to find the user.
 * updatePassword sets the new password and deletes the token, so each token works once. Intercom
 * events are recorded when a reset is requested and when one is performed.
 */
package cc.veltaza.foundation.utility.services.passwordReset;

import cc.veltaza.foundation.integrations.EmailUtil;
import cc.veltaza.foundation.integrations.IntercomUtil;
import cc.veltaza.foundation.integrations.RedisUtil;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.foundation.util.UrlUtil;
import cc.veltaza.foundation.utility.ProfoundConfiguration;
import cc.veltaza.foundation.utility.VeltazaUser;
import cc.veltaza.foundation.utility.UserUtil;
import cc.veltaza.foundation.utility.providers.IntercomEvent;
import cc.veltaza.foundation.utility.services.GenericResponse;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import redis.clients.jedis.Jedis;

public class PasswordResetController {
	/**
	 * Shared by every createToken call as the source of token characters.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Once an address is given, this returns success whether the address is locked, unknown or
	 * mailed, so the response does not show which accounts exist. The lock is checked first, so
	 * repeat requests for a known address within five minutes skip the lookup and the email.
	 */
	public static GenericResponse reset(PasswordResetRequest request) {
		// Trimming first makes the lock key and the user lookup use the same address, whatever
		// spaces surround it.
		request.sanitize();
		
		// Verify data
		if (StringUtils.isBlank(request.emailAddress)) throw new VeltazaException(Response.Status.BAD_REQUEST, "Email address is required");
		
		// If we recently requested this be sent, don't send it again
		if (isLocked(request.emailAddress)) return GenericResponse.success();
		
		// If we can't find a user with that email address, don't continue and don't mention anything
		Integer userId = UserUtil.getUserIdByEmail(request.emailAddress);
		if (userId == null) return GenericResponse.success();
		
		// Setup a token
		String token = createToken(userId, request.emailAddress);
		// The token rides as a query parameter on the caller-supplied URL, so the emailed link
		// opens the caller's page with the token attached.
		String url = UrlUtil.addParameter(request.url, "token", token);
		
		// Send the email
		sendResetEmail(request.emailAddress, token, url);
		
		IntercomUtil.create(IntercomEvent.create(userId, IntercomEvent.REQUEST_PASSSWORD_RESET).putMetadata("emailAddress", request.emailAddress));
		
		return GenericResponse.success();
	}
	
	/**
	 * Reads the token without consuming it, so a reset page can show whose account it is before a
	 * new password is sent.
	 */
	public static PasswordResetValidateResponse validate(String token) {
		PasswordResetValidateResponse response = new PasswordResetValidateResponse();
		
		Integer userId = validateToken(token);
		VeltazaUser user = UserUtil.getVeltazaUser(userId);
		if (user == null) {
			response.success = false;
			response.message = "Invalid token";
		}
		else {
			response.success = true;
			response.id = KeyUtil.toString(userId);
			
			// When the stored name is blank, first and last names joined by a space are used
			// instead.
			response.name = StringUtils.defaultIfBlank(user.name, user.firstName + " " + user.lastName);
		}
		
		return response;
	}
	
	/**
	 * The token is deleted only after the password is set; if setPassword throws, the token stays
	 * usable until it expires.
	 */
	public static GenericResponse updatePassword(String token, String password) {
		Integer userId = validateToken(token);
		if (userId == null) return GenericResponse.failure("Invalid token");
		
		// Set the new password
		UserUtil.setPassword(userId, password);
		
		// Expire the token
		removeToken(token);
		
		IntercomUtil.create(IntercomEvent.create(userId, IntercomEvent.PERFORM_PASSWORD_RESET));
		
		return GenericResponse.success(userId);
	}
	
	/**
	 * Only whether the key exists is checked; createToken gives it a five-minute expiry.
	 */
	static boolean isLocked(String emailAddress) {
		return RedisUtil.execute(new RedisUtil.WithJedis<Boolean>() {
			@Override
			public Boolean process(Jedis jedis) {
				return jedis.exists("passwordReset:lock:" + emailAddress);
			}
		});
	}
	
	static String createToken(Integer userId, String emailAddress) {
		// 50 characters, each one of 62 letters and digits.
		String token = RandomStringUtils.random(50, 0, 0, true, true, null, RANDOM);
		
		RedisUtil.jedis(new RedisUtil.WithJedisNull() {
			@Override
			public void process(Jedis jedis) {
				// Token to user
				// Expire after 24 hours
				jedis.setex("passwordReset:" + token, (int) TimeUnit.SECONDS.convert(1, TimeUnit.DAYS), userId.toString());
				
				// Limit resets to once every 5 minutes
				jedis.setex("passwordReset:lock:" + emailAddress, (int) TimeUnit.SECONDS.convert(5, TimeUnit.MINUTES), "");
			}
		});
		
		return token;
	}
	
	static void removeToken(String token) {
		RedisUtil.jedis(new RedisUtil.WithJedisNull() {
			@Override
			public void process(Jedis jedis) {
				// Expire the token
				jedis.del("passwordReset:" + token);
			}
		});
	}
	
	static Integer validateToken(String token) {
		return RedisUtil.execute(new RedisUtil.WithJedis<Integer>() {
			@Override
			public Integer process(Jedis jedis) {
				// A missing or expired key gives null, because createInteger returns null for a
				// null string.
				return NumberUtils.createInteger(jedis.get("passwordReset:" + token));
			}
		});
	}
	
	/**
	 * The reset template gets only the token, while the fallback body embeds the full URL. If
	 * neither template is configured, nothing is sent and no error is raised.
	 */
	static void sendResetEmail(String emailAddress, String token, String url) {
		Map<String, String> map = new HashMap<>();
		// System Email Template
		if (ProfoundConfiguration.systemEmails.passwordResetTemplate != null) {
			map.put("token", token);
			EmailUtil.send(ProfoundConfiguration.systemEmails.passwordResetTemplate, emailAddress, null, map);
		}
		// Default Template
		else {
			String headline = "Password Reset";
			String body = "<p>You are receiving this because you (or someone else) has requested the reset of this account.</p>" + "<p>Please click on the following link to continue the process: <br/>" + url + "</p>" + "<p>If you received this in error you may safely ignore it.  This link will expire shortly.</p>";
			if (ProfoundConfiguration.systemEmails.defaultTemplate != null) {
				map.put("headline", headline);
				map.put("body", body);
				EmailUtil.send(ProfoundConfiguration.systemEmails.defaultTemplate, "Password Reset", null, null, emailAddress, null, map);
			}
		}
	}
}
