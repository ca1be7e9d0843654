/*
 * Exercises SessionUtil against Redis, reading the sorted set named sessions directly to see each
 * token's score, which serves as its expiry time.
 */
package cc.veltaza.foundation.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.veltaza.foundation.integrations.RedisUtil;

import org.junit.Test;

public class SessionUtilTest {
	static Double score(String token) {
		return RedisUtil.execute(jedis -> jedis.zscore("sessions", token));
	}

	@Test
	public void createLookUpAndRemove() {
		Integer userId = UserUtil.add();
		String token = SessionUtil.create(userId);
		// Whitespace around the token is ignored here, and again by remove below; create gives
		// null for a null user id.
		assertEquals(userId, SessionUtil.getUserId(" " + token + "\n"));
		// A new session scores Double.MAX_VALUE, so it does not expire until an expiry is set.
		assertEquals(Double.MAX_VALUE, score(token), 0);
		assertNull(SessionUtil.getUserId("unknown" + token));
		assertNull(SessionUtil.create(null));

		SessionUtil.remove(" " + token);
		assertNull(SessionUtil.getUserId(token));
		assertNull(score(token));
		assertTrue(UserUtil.getSessionsForUser(userId).isEmpty());
	}

	@Test
	public void slidingExpiry() {
		String token = SessionUtil.create(UserUtil.add());
		// With expireSeconds set to 3600 on the session hash, the next lookup moves the score to
		// the lookup time plus 3,600,000 ms. The times taken before and after the lookup bracket
		// that value.
		RedisUtil.jedis(jedis -> jedis.hset("sessions:" + token, "expireSeconds", "3600"));
		long before = System.currentTimeMillis();
		SessionUtil.getUserId(token);
		assertTrue(score(token) >= before + 3600000 && score(token) <= System.currentTimeMillis() + 3600000);
	}
}
