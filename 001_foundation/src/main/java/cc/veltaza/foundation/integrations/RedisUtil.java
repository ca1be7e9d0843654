/*
 * Lends a pooled Jedis connection to a callback and hands it back to the pool when the callback
 * ends, whether the callback returns a value, returns nothing, or queues commands in a MULTI/EXEC
 * transaction. Dates are stored as epoch-millisecond strings.
 */
package cc.veltaza.foundation.integrations;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

/**
 * Runs Redis work on a pooled connection to REDIS_HOST:REDIS_PORT (127.0.0.1:6379 when unset).
 */
public class RedisUtil {
	/**
	 * Built when the class loads; a non-numeric REDIS_PORT makes Integer.valueOf throw there, and
	 * the class fails to initialise.
	 */
	static final JedisPool pool = new JedisPool(StringUtils.defaultIfBlank(System.getenv("REDIS_HOST"), "127.0.0.1"),
			Integer.valueOf(StringUtils.defaultIfBlank(System.getenv("REDIS_PORT"), "6379")));

	public interface WithJedis<T> {
		T process(Jedis jedis);
	}

	public interface WithJedisNull {
		void process(Jedis jedis);
	}

	public interface WithTransaction {
		void process(Transaction transaction);
	}

	public static <T> T execute(WithJedis<T> body) {
		// try-with-resources closes the Jedis, which returns it to the pool, even when the body
		// throws.
		try (Jedis jedis = pool.getResource()) {
			return body.process(jedis);
		}
	}

	public static void jedis(WithJedisNull body) {
		try (Jedis jedis = pool.getResource()) {
			body.process(jedis);
		}
	}

	/**
	 * Runs the body inside MULTI ... EXEC.
	 */
	public static void transaction(WithTransaction body) {
		try (Jedis jedis = pool.getResource()) {
			Transaction transaction = jedis.multi();
			body.process(transaction);
			// If the body throws, exec is skipped and the connection still goes back to the pool.
			transaction.exec();
		}
	}

	/**
	 * Dates are kept as milliseconds since the epoch.
	 */
	public static String toDate(Date date) {
		return date == null ? null : Long.toString(date.getTime());
	}

	public static Date toDate(String value) {
		// Only plain digit strings parse: "1500000000000" gives that Date, while null, "", "-5" or
		// "1.5" give null.
		return NumberUtils.isDigits(value) ? new Date(Long.parseLong(value)) : null;
	}
}
