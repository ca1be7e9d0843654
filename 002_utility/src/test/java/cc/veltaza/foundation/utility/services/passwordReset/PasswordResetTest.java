/*
 * Drives password reset over HTTP against the running server, then checks what the Mandrill and
 * Intercom stubs recorded. The email templates come from static ProfoundConfiguration fields
 * shared by all tests, so the first two tests set the ones they rely on before making a request.
 */
package cc.veltaza.foundation.utility.services.passwordReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.veltaza.foundation.Http;
import cc.veltaza.foundation.utility.ProfoundConfiguration;
import cc.veltaza.foundation.utility.TestServices;
import cc.veltaza.foundation.utility.UserUtil;
import cc.veltaza.foundation.utility.services.login.AuthenticationRequest;
import cc.veltaza.foundation.utility.services.login.AuthenticationResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MandrillStub;

/**
 * The password reset over /api, with the email and Intercom stand-ins.
 */
public class PasswordResetTest {
	static final String API = TestServices.BASE + "/api/passwordReset";
	static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void start() throws Exception {
		TestServices.start();
	}

	static Http request(String email) throws Exception {
		// The email has a leading space and the body an unknown extra field; the tests show the
		// server trims the first and accepts the second. url is the base of the link placed in the
		// email.
		return Http.call("POST", API, "{\"emailAddress\":\" " + email + "\",\"url\":\"http://example.org/reset\",\"extra\":1}", "Content-Type", "application/json");
	}

	static List<MandrillStub.Message> sentTo(String email) {
		// Matches the exact recipient, so it finds mail only when the server sends the trimmed
		// address.
		return TestServices.mandrill.messages.stream().filter(m -> m.toEmail.equals(email)).collect(Collectors.toList());
	}

	static JsonNode event(Integer userId, String name) {
		// Returns the first Intercom event for this user id with the given name, or null.
		return TestServices.intercom.events.stream().filter(e -> e.path("user_id").asText().equals(userId.toString()) && e.path("event_name").asText().equals(name))
				.findFirst().orElse(null);
	}

	static Integer addUser(String email) {
		AuthenticationRequest user = new AuthenticationRequest();
		user.emailAddress = email;
		user.name = "Ada Lovelace";
		return UserUtil.add(user, new AuthenticationResponse());
	}

	@Test
	public void requestWithResetTemplateSendsOnce() throws Exception {
		String email = TestServices.uniqueEmail();
		Integer id = addUser(email);
		ProfoundConfiguration.systemEmails.passwordResetTemplate = "reset-template";
		// The second identical request still answers 200, yet the count below shows it sent no
		// second email.
		assertEquals("{\"success\":true,\"message\":null}", request(email).body);
		assertEquals(200, request(email).status);

		List<MandrillStub.Message> sent = sentTo(email);
		assertEquals(1, sent.size());
		assertEquals("reset-template", sent.get(0).template);
		// The reset token passed in the merge vars is 50 characters long.
		assertEquals(50, sent.get(0).mergeVars.get("token").length());
		assertEquals(email, event(id, "request-password-reset").path("metadata").path("emailAddress").asText());
	}

	@Test
	public void resetWithDefaultTemplateValidateAndSetPassword() throws Exception {
		String email = TestServices.uniqueEmail();
		Integer id = addUser(email);
		// With no reset template set, the default template is used, and the link appears in the
		// body merge var as url?token=.
		ProfoundConfiguration.systemEmails.passwordResetTemplate = null;
		ProfoundConfiguration.systemEmails.defaultTemplate = "default-template";
		request(email);

		MandrillStub.Message message = sentTo(email).get(0);
		assertEquals("default-template", message.template);
		assertEquals("Password Reset", message.subject);
		assertEquals("Password Reset", message.mergeVars.get("headline"));
		// \\w+ ends the match at the first non-word character, so the token is taken as letters,
		// digits and underscores only.
		Matcher matcher = Pattern.compile("http://example.org/reset\\?token=(\\w+)").matcher(message.mergeVars.get("body"));
		assertTrue(matcher.find());
		String token = matcher.group(1);

		JsonNode valid = mapper.readTree(Http.get(API + "/" + token).body);
		assertTrue(valid.path("success").asBoolean());
		assertEquals(id.toString(), valid.path("id").asText());
		assertEquals("Ada Lovelace", valid.path("name").asText());
		assertEquals("{\"success\":false,\"message\":\"Invalid token\",\"id\":null,\"name\":null}", Http.get(API + "/wrong" + token).body);

		String wrong = Http.call("POST", API + "/wrong" + token, "password=new-secret", "Content-Type", "application/x-www-form-urlencoded").body;
		assertEquals("{\"success\":false,\"message\":\"Invalid token\"}", wrong);
		// Setting the password spends the token, so validating it again fails, and a
		// perform-password-reset event is logged.
		Http.call("POST", API + "/" + token, "password=new-secret", "Content-Type", "application/x-www-form-urlencoded");
		assertEquals(id, UserUtil.getUserIdByPassword(email, "new-secret"));
		assertEquals("Invalid token", mapper.readTree(Http.get(API + "/" + token).body).path("message").asText());
		assertTrue(event(id, "perform-password-reset") != null);
	}

	@Test
	public void unknownAndBlankEmail() throws Exception {
		String email = TestServices.uniqueEmail();
		// An unknown address still gives 200 and sends nothing, while a blank one is rejected with
		// 400 and a plain-text message.
		assertEquals(200, request(email).status);
		assertTrue(sentTo(email).isEmpty());

		Http blank = request(" ");
		assertEquals(400, blank.status);
		assertEquals("Email address is required", blank.body);
	}
}
