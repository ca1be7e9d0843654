/*
 * Tests UserUtil against Redis, the Intercom stub and the server started by TestServices. It
 * covers adding users from request and social data, lookups by each id, emails, passwords, roles,
 * last seen and removal. Where UserUtil exposes nothing, the tests read Redis keys directly, and
 * they use unique emails so they can share one store.
 */
package cc.veltaza.foundation.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.veltaza.foundation.integrations.RedisUtil;
import cc.veltaza.foundation.utility.services.login.AuthenticationRequest;
import cc.veltaza.foundation.utility.services.login.AuthenticationResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.IntercomStub;

public class UserUtilTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServices.start();
	}

	/**
	 * The empty response means no social account, so only the email and password shape the new
	 * user.
	 */
	static Integer addWithEmail(String email, String password) {
		AuthenticationRequest request = new AuthenticationRequest();
		request.emailAddress = email;
		request.password = password;
		return UserUtil.add(request, new AuthenticationResponse());
	}

	/**
	 * Reads the Intercom id saved on the user's Redis hash; it is null when no Intercom user was
	 * created.
	 */
	static String intercomId(Integer userId) {
		return RedisUtil.execute(jedis -> jedis.hget("users:" + userId, "intercom"));
	}

	@Test
	public void addWithEverything() {
		String email = TestServices.uniqueEmail();
		AuthenticationRequest request = new AuthenticationRequest();
		// The padding tests trimming: the stored user gets the bare email and "Ada", and a login
		// with "secret" succeeds.
		request.emailAddress = " " + email + " ";
		request.password = " secret ";
		request.firstName = " Ada ";
		request.lastName = "Lovelace";
		request.name = "Ada Lovelace";
		AuthenticationResponse response = new AuthenticationResponse();
		response.facebookUser = new AuthenticationResponse.SocialUser();
		response.facebookUser.id = "fb" + email;
		response.googleUser = new AuthenticationResponse.SocialUser();
		response.googleUser.id = "g" + email;
		response.twitterUser = new AuthenticationResponse.TwitterUser();
		response.twitterUser.id = System.nanoTime();
		response.linkedInUser = new AuthenticationResponse.LinkedInUser();
		response.linkedInUser.id = "li" + email;

		Integer id = UserUtil.add(request, response);
		// Looked up by id string here and by Integer in the other tests.
		VeltazaUser user = UserUtil.getVeltazaUser(id.toString());
		assertEquals(email, user.primaryEmail);
		assertEquals(Collections.singletonList(email), user.emailAddresses);
		assertEquals("Ada", user.firstName);
		assertEquals("Lovelace", user.lastName);
		assertEquals("Ada Lovelace", user.name);
		assertTrue(Math.abs(user.createdOn.getTime() - System.currentTimeMillis()) < 60000);
		assertNotNull(user.lastSeen);
		VeltazaUser.VeltazaUserAuthentication auth = user.authentication;
		assertTrue(auth.password && auth.facebook && auth.google && auth.twitter && auth.linkedIn);
		assertEquals(id, UserUtil.getUserIdByFacebookId("fb" + email));
		assertEquals(id, UserUtil.getUserIdByGoogleId("g" + email));
		assertEquals(id, UserUtil.getUserIdByTwitterId(response.twitterUser.id));
		assertEquals(id, UserUtil.getUserIdByLinkedInId("li" + email));
		assertEquals(id, UserUtil.getUserIdByPassword(email, "secret"));

		// The stub keys users by user_id and assigns its own id, which must equal the id UserUtil
		// stored on the user.
		assertEquals(TestServices.intercom.users.get(id.toString()).get("id").asText(), intercomId(id));
		assertEquals(email, TestServices.intercom.users.get(id.toString()).get("email").asText().trim());
	}

	@Test
	public void addWithNothingAndNamesFromSocialAccount() {
		// A user added with no data has no names, no email, no sign-in method and no Intercom
		// record.
		Integer bare = UserUtil.add();
		VeltazaUser user = UserUtil.getVeltazaUser(bare);
		assertNull(user.firstName);
		assertNull(user.primaryEmail);
		assertTrue(user.emailAddresses.isEmpty());
		assertFalse(user.authentication.password || user.authentication.facebook);
		assertNull(intercomId(bare));

		AuthenticationRequest request = new AuthenticationRequest();
		// The empty last name is not replaced by the Twitter "Hopper" and is stored as null, while
		// the missing first name is taken from the Twitter account.
		request.lastName = "";
		AuthenticationResponse response = new AuthenticationResponse();
		response.twitterUser = new AuthenticationResponse.TwitterUser();
		response.twitterUser.firstName = "Grace";
		response.twitterUser.lastName = "Hopper";
		response.twitterUser.name = "Grace Hopper";
		user = UserUtil.getVeltazaUser(UserUtil.add(request, response));
		assertEquals("Grace", user.firstName);
		assertNull(user.lastName);
		assertEquals("Grace Hopper", user.name);
	}

	@Test
	public void intercomUnreachableStillAdds() throws Exception {
		// With Intercom down the add still succeeds and no Intercom id is stored. The finally
		// block puts a new stub, with an empty user map, on the same port and in the same field so
		// later tests can use it.
		TestServices.intercom.stop();
		try {
			Integer id = addWithEmail(TestServices.uniqueEmail(), null);
			assertNotNull(UserUtil.getVeltazaUser(id));
			assertNull(intercomId(id));
		} finally {
			TestServices.intercom = (IntercomStub) new IntercomStub().start(18091);
		}
	}

	@Test
	public void fastAndFullFillAndLastSeen() {
		Integer id = addWithEmail(TestServices.uniqueEmail(), "secret");
		UserUtil.addRole(id, "reader");
		// The set lookup fills less: it shows no password flag and no last seen even though this
		// user has a password, but roles and emails are present.
		VeltazaUser fast = UserUtil.getVeltazaUsers(new HashSet<>(Arrays.asList(id.toString()))).iterator().next();
		assertFalse(fast.authentication.password);
		assertNull(fast.lastSeen);
		assertEquals(Collections.singletonList("reader"), fast.roles);
		assertEquals(1, fast.emailAddresses.size());
		// An id with no user gives null, not an empty user.
		assertNull(UserUtil.getVeltazaUser(Integer.MAX_VALUE));

		// Last seen is read from the score in the users sorted set. Forcing the score to 1000 lets
		// the check prove that updateLastSeen wrote a later time; it also sent the IP to Intercom.
		RedisUtil.jedis(jedis -> jedis.zadd("users", 1000, id.toString()));
		UserUtil.updateLastSeen(id, "192.0.2.7");
		assertTrue(UserUtil.getVeltazaUser(id).lastSeen.getTime() > 1000);
		assertEquals("192.0.2.7", TestServices.intercom.users.get(id.toString()).get("last_seen_ip").asText());
	}

	@Test
	public void emailsAndPasswords() {
		String first = TestServices.uniqueEmail(), second = TestServices.uniqueEmail();
		Integer id = addWithEmail(null, null);
		// The first address added is trimmed and becomes primary; afterwards both addresses
		// resolve to this user.
		UserUtil.addEmail(id, " " + first);
		UserUtil.addEmail(id, second);
		VeltazaUser user = UserUtil.getVeltazaUser(id);
		assertEquals(first, user.primaryEmail);
		assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(user.emailAddresses));
		assertEquals(id, UserUtil.getUserIdByEmail(second));

		assertNull(UserUtil.getUserIdByPassword(first, "anything"));
		// The blank second password is ignored: " secret " still logs in through the other
		// address, and a blank password finds no user.
		UserUtil.setPassword(id, " secret ");
		UserUtil.setPassword(id, " ");
		assertEquals(id, UserUtil.getUserIdByPassword(second, " secret "));
		assertNull(UserUtil.getUserIdByPassword(first, "wrong"));
		assertNull(UserUtil.getUserIdByPassword("unknown" + first, "secret"));
		assertNull(UserUtil.getUserIdByPassword(first, " "));
	}

	@Test
	public void pointersSetUnsetAndLookUp() {
		Integer id = UserUtil.add();
		String value = "p" + System.nanoTime();
		UserUtil.setFacebookId(id, value);
		UserUtil.setGoogleId(id, value);
		UserUtil.setLinkedInId(id, value);
		// Twitter ids are longs; adding the user id keeps them distinct between users.
		UserUtil.setTwitterId(id, 42L + id);
		assertEquals(id, UserUtil.getUserIdByFacebookId(value));
		assertEquals(id, UserUtil.getUserIdByGoogleId(value));
		assertEquals(id, UserUtil.getUserIdByLinkedInId(value));
		assertEquals(id, UserUtil.getUserIdByTwitterId(42L + id));

		// Passing null clears each pointer, so every lookup then returns null.
		UserUtil.setFacebookId(id, null);
		UserUtil.setGoogleId(id, null);
		UserUtil.setLinkedInId(id, null);
		UserUtil.setTwitterId(id, null);
		assertNull(UserUtil.getUserIdByFacebookId(value));
		assertNull(UserUtil.getUserIdByGoogleId(value));
		assertNull(UserUtil.getUserIdByLinkedInId(value));
		assertNull(UserUtil.getUserIdByTwitterId(42L + id));
	}

	@Test
	public void roles() {
		Integer id = UserUtil.add();
		UserUtil.addRole(id, "admin");
		assertTrue(UserUtil.isUserInRole(id, "admin"));
		assertTrue(UserUtil.getUserIdsInRole("admin").contains(id));
		UserUtil.removeRole(id, "admin");
		assertFalse(UserUtil.isUserInRole(id, "admin"));
		assertFalse(UserUtil.getUserIdsInRole("admin").contains(id));

		// Edge cases: a blank role counts as held, a null user holds no role, and listing a blank
		// role gives nobody.
		assertTrue(UserUtil.isUserInRole(id, " "));
		assertFalse(UserUtil.isUserInRole(null, "admin"));
		assertTrue(UserUtil.getUserIdsInRole(" ").isEmpty());
	}

	@Test
	public void removeTakesSessionsRolesAndPointers() {
		String email = TestServices.uniqueEmail();
		Integer id = addWithEmail(email, "secret");
		String token = SessionUtil.create(id);
		assertEquals(Collections.singleton(token), UserUtil.getSessionsForUser(id));
		UserUtil.addRole(id, "editor");

		// Removing a user also drops its sessions, its role memberships and its email pointer.
		UserUtil.remove(id);
		assertNull(UserUtil.getVeltazaUser(id));
		assertNull(SessionUtil.getUserId(token));
		assertTrue(UserUtil.getSessionsForUser(id).isEmpty());
		assertFalse(UserUtil.getUserIdsInRole("editor").contains(id));
		assertNull(UserUtil.getUserIdByEmail(email));
	}
}
