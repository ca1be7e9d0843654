/*
 * Manages login session tokens in Redis. create issues a random token and records its user in a
 * hash, in the sessions sorted set and in users:sessions. getUserId resolves a token and moves its
 * expiry score forward. remove deletes all three entries.
 */
package cc.veltaza.foundation.utility;

import cc.veltaza.foundation.integrations.RedisUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

public class SessionUtil {

    /**
     * Hash:
     * sessions:TOKEN -> [userId, expireSeconds]
     */
    public static Integer getUserId(final String token) {
        return RedisUtil.execute(new RedisUtil.WithJedis<Integer>() {
            @Override
            public Integer process(Jedis jedis) {
                // The token is trimmed before the lookup, and a missing hash gives two nulls.
                List<String> list = jedis.hmget("sessions:" + StringUtils.trim(token), "userId", "expireSeconds");

                String userString = list.get(0);

                // isNumeric is false for null, empty or signed text, so an unknown token gives
                // null.
                if (!StringUtils.isNumeric(userString)) {
                    return null;
                }

                Number expireSeconds = NumberUtils.createNumber(list.get(1));

                // Each lookup moves the score to now plus expireSeconds, e.g. 3600 gives now plus
                // 3,600,000 ms. create writes no expireSeconds, so its sessions keep the
                // Double.MAX_VALUE score here.
                if (expireSeconds != null) {
                    Long expires = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(expireSeconds.longValue(), TimeUnit.SECONDS);
                    jedis.zadd("sessions", expires, StringUtils.trim(token));
                }

                return NumberUtils.createInteger(userString);
            }

        });
    }

    public static String create(final Integer userId) {
        if (userId == null) {
            return null;
        }

        // 30 characters, letters and digits only, drawn from SecureRandom.
        final String token = RandomStringUtils.random(30, 0, 0, true, true, null, new SecureRandom());
        final Map<String, String> map = new HashMap<>();
        map.put("userId", userId.toString());

        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                Transaction t = jedis.multi();
                t.hmset("sessions:" + token, map);
                // Double.MAX_VALUE marks a session with no expiry time. users:sessions scores the
                // token by user id, so UserUtil can find a user's sessions by score range.
                t.zadd("sessions", Double.MAX_VALUE, token);
                t.zadd("users:sessions", userId, token);
                t.exec();
            }

        });

        return token;
    }

    public static void remove(String token) {
        if (token == null) {
            return;
        }

        // Trimmed the same way getUserId trims before reading.
        final String trimmed = StringUtils.trim(token);

        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                Transaction t = jedis.multi();
                t.zrem("sessions", trimmed);
                t.del("sessions:" + trimmed);
                t.zrem("users:sessions", trimmed);
                t.exec();
            }
        });
    }




}
