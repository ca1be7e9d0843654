/*
 * Stores and reads user accounts in Redis. Each user has a hash under users:<id> and a role set
 * under users:<id>:roles, mirrored by users:roles:<role>. Sorted sets map an email or social id to
 * the user id through the score, and the users set scores each id by creation or last-seen time.
 * add allocates ids with INCR and writes the record in one MULTI, and fillVeltazaUser rebuilds
 * VeltazaUser objects. remove also clears the user's sessions through SessionUtil and the
 * users:sessions index.
 */
package cc.veltaza.foundation.utility;

import cc.veltaza.foundation.integrations.IntercomUtil;
import cc.veltaza.foundation.integrations.RedisUtil;
import cc.veltaza.foundation.util.PasswordUtil;
import cc.veltaza.foundation.utility.services.login.AuthenticationRequest;
import cc.veltaza.foundation.utility.services.login.AuthenticationResponse;

import io.intercom.api.User;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

public class UserUtil {

    /**
     * Hash:
     * users:<id> -> { createdOn, primaryEmail, firstName, lastName, name, organization, encryptedPassword, intercom }
     *
     * Sorted sets:
     * users:<facebook | email | twitter | linkedin | google> -> { external id scored by user id }
     */
    public static Set<VeltazaUser> getVeltazaUsers(Set<String> userIds) {
        // A null id set gives null rather than an empty set.
        if (userIds == null) {
            return null;
        }

        Set<VeltazaUser> set = new HashSet<>(userIds.size());
        for (String userId : userIds) {
            // Each id gets a fast fill, so authentication flags and lastSeen stay unset. An id
            // with no hash is still added, carrying id 0, because nothing here checks for the
            // not-found marker.
            VeltazaUser user = new VeltazaUser();
            user.id = NumberUtils.createInteger(userId);
            UserUtil.fillVeltazaUser(user, true);
            set.add(user);
        }
        return set;
    }

    /**
     * A null string becomes a null Integer, which the Integer overload maps to null. A non-numeric
     * string makes createInteger throw.
     */
    public static VeltazaUser getVeltazaUser(String userId) {
        return getVeltazaUser(NumberUtils.createInteger(userId));
    }

    /**
     * Records the time in milliseconds as the user's score in "users". fillVeltazaUser reads it
     * back as lastSeen.
     */
    public static void updateLastSeen(Integer userId, String ipAddress) {
        // A null id skips both the Intercom update and the Redis write.
        if (userId == null) {
            return;
        }

        IntercomUtil.updateLastSeen(userId, ipAddress);

        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                // add seeds this same score with the creation time, so until the first call here
                // lastSeen reads back as the creation moment.
                jedis.zadd("users", System.currentTimeMillis(), "" + userId);
            }
        });
    }

    public static void fillVeltazaUser(VeltazaUser user) {
        UserUtil.fillVeltazaUser(user, false);
    }

    /**
     * user.id must already be set, since it picks the hash and is the score matched in every
     * sorted-set lookup. Fast mode skips the password flag, the four social lookups and lastSeen.
     * Roles and emails are appended, so filling the same object twice lists each entry twice.
     */
    public static void fillVeltazaUser(final VeltazaUser user, final boolean fast) {
        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {

                final String key = "users:" + user.id;
                final Map<String, String> map = jedis.hgetAll(key);

                // An empty hash means no such user. Zero is the not-found marker that
                // getVeltazaUser checks.
                if (map.isEmpty()) {
                    user.id = 0;
                    return;
                }

                user.createdOn = RedisUtil.toDate(map.get("createdOn"));

                user.primaryEmail = map.get("primaryEmail");
                user.firstName = map.get("firstName");
                user.organization = map.get("organization");
                user.lastName = map.get("lastName");
                user.name = map.get("name");

                if (!fast) {

                    // True when encryptedPassword holds any non-blank value.
                    user.authentication.password = isSet(map, "encryptedPassword");

                    // A score range from id to id returns every external id linked to this user,
                    // and any member at all sets the flag.
                    user.authentication.facebook = !jedis.zrangeByScore("users:facebook", user.id, user.id).isEmpty();
                    user.authentication.google = !jedis.zrangeByScore("users:google", user.id, user.id).isEmpty();
                    user.authentication.linkedIn = !jedis.zrangeByScore("users:linkedin", user.id, user.id).isEmpty();
                    user.authentication.twitter = !jedis.zrangeByScore("users:twitter", user.id, user.id).isEmpty();

                    // zscore is null when the id has no entry in users, which leaves lastSeen
                    // null.
                    Double lastSeen = jedis.zscore("users", "" + user.id);
                    user.lastSeen = lastSeen == null ? null : new Date(lastSeen.longValue());

                }

                user.roles.addAll(jedis.smembers(key + ":roles"));
                // Collects every address scored by this id, which can be more than primaryEmail,
                // because addEmail adds addresses without removing earlier ones.
                user.emailAddresses.addAll(jedis.zrangeByScore("users:email", user.id, user.id));
            }
        });
    }


    /**
     * A null map or key gives false, and a present but blank value counts as unset.
     */
    static boolean isSet(Map<String, String> map, String key) {
        if (map == null || key == null) {
            return false;
        }
        return StringUtils.isNotBlank(map.get(key));
    }


    public static VeltazaUser getVeltazaUser(Integer userId) {
        if (userId == null) {
            return null;
        }

        VeltazaUser user = new VeltazaUser();
        user.id = userId;

        fillVeltazaUser(user);

        // INCR in add starts at 1, so no user created there has id 0 and the marker cannot match a
        // real user.
        return user.id == 0 ? null : user;
    }

    public static Integer getUserIdByPassword(final String email, final String password) {
        if (StringUtils.isBlank(email) || StringUtils.isBlank(password)) {
            return null;
        }

        return RedisUtil.execute(new RedisUtil.WithJedis<Integer>() {
            @Override
            public Integer process(Jedis jedis) {
                // The email is matched exactly as passed, while add and addEmail store it trimmed,
                // so an address with surrounding spaces finds no user.
                Double userId = jedis.zscore("users:email", email);

                if (userId == null) {
                    return null;
                }

                // The score is a double, and intValue rebuilds the integer key: score 42.0 reads
                // users:42.
                String encrypted = jedis.hget("users:" + userId.intValue(), "encryptedPassword");

                // The password is trimmed here just as add and setPassword trim it before
                // encrypting, so surrounding spaces do not affect the match.
                if (PasswordUtil.doPasswordsMatch(StringUtils.trim(password), encrypted)) {
                    return userId.intValue();
                }

                return null;
            }
        });
    }

    /**
     * type names the sorted set users:<type>, and a member's score is its owning user id. For
     * example, type facebook and value 123 read the score of 123 in users:facebook, and 42.0 comes
     * back as 42.
     */
    static Integer getUserIdByPointer(final String type, final String value) {
        if (type == null || value == null) {
            return null;
        }

        return RedisUtil.execute(new RedisUtil.WithJedis<Integer>() {
            @Override
            public Integer process(Jedis jedis) {
                Double d = jedis.zscore("users:" + type, value);
                return d == null ? null : d.intValue();
            }
        });
    }

    /**
     * A non-null value is added with the user id as its score. Sorted-set members are unique, so a
     * value held by another user moves to this one, while this user's earlier values stay. A null
     * value removes every member scored by this user, e.g. all of a user's addresses in
     * users:email.
     */
    static void setUserPointer(final Integer userId, final String type, final String value) {
        if (userId == null || type == null) {
            return;
        }

        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                String key = "users:" + type;

                if (value == null) {
                    jedis.zremrangeByScore(key, userId.intValue(), userId.intValue());
                } else {
                    jedis.zadd(key, userId.intValue(), value);
                }
            }
        });
    }

    public static Integer getUserIdByFacebookId(String facebookId) {
        return getUserIdByPointer("facebook", facebookId);
    }

    public static void setFacebookId(Integer userId, String facebookId) {
        setUserPointer(userId, "facebook", facebookId);
    }

    public static Integer getUserIdByGoogleId(String googleId) {
        return getUserIdByPointer("google", googleId);
    }

    public static void setGoogleId(Integer userId, String googleId) {
        setUserPointer(userId, "google", googleId);
    }

    /**
     * The Long is stored and looked up as its decimal string, and null passes through as null.
     */
    public static Integer getUserIdByTwitterId(Long twitterId) {
        return getUserIdByPointer("twitter", twitterId == null ? null : twitterId.toString());
    }

    public static void setTwitterId(Integer userId, Long twitterId) {
        setUserPointer(userId, "twitter", twitterId == null ? null : twitterId.toString());
    }

    public static Integer getUserIdByLinkedInId(String linkedInId) {
        return getUserIdByPointer("linkedin", linkedInId);
    }

    public static void setLinkedInId(Integer userId, String linkedInId) {
        setUserPointer(userId, "linkedin", linkedInId);
    }

    public static Integer getUserIdByEmail(String email) {
        return getUserIdByPointer("email", email);
    }

    public static void addEmail(final Integer userId, String email) {
        if (StringUtils.isBlank(email) || userId == null) {
            return;
        }

        final String trimmed = StringUtils.trim(email);
        // An address already held by another user moves to this user.
        setUserPointer(userId, "email", trimmed);

        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                // hsetnx keeps an existing primaryEmail, so the first address a user gets stays
                // primary.
                jedis.hsetnx("users:" + userId, "primaryEmail", trimmed);
            }
        });
    }

    public static void setPassword(final Integer userId, String password) {
        // A blank password is ignored, so this cannot clear an existing password. It is trimmed
        // and encrypted before Redis sees it.
        if (StringUtils.isBlank(password) || userId == null) {
            return;
        }

        final String encrypted = PasswordUtil.encryptPassword(StringUtils.trim(password));
        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                jedis.hset("users:" + userId, "encryptedPassword", encrypted);
            }
        });
    }


    public static Integer add() {
        // Everything beyond the id, createdOn and the users entry comes from the fields of these
        // freshly constructed objects.
        return add(new AuthenticationRequest(), new AuthenticationResponse());
    }

    /**
     * Adds a new user to the database.
     *
     * @param request  - Requested fields.
     * @param response - Authentication response with the social account details.
     * @return id of user.
     */
    public static Integer add(final AuthenticationRequest request, final AuthenticationResponse response) {

        // Runs first because the transaction below reads the request's name fields after missing
        // ones are copied from the response.
        addResponseInformation(request, response);

        final Integer userId = RedisUtil.execute(new RedisUtil.WithJedis<Integer>() {
            @Override
            public Integer process(Jedis jedis) {

                // INCR runs outside MULTI because queued commands give no values until exec, and
                // the id is needed to build every key below.
                Long userId = jedis.incr("users:sequence");
                String userKey = "users:" + userId;


                Transaction t = jedis.multi();
                t.zadd("users", System.currentTimeMillis(), userId.toString());
                t.hset(userKey, "createdOn", RedisUtil.toDate(new Date()));


                if (StringUtils.isNotBlank(request.emailAddress)) {
                    t.zadd("users:email", userId, StringUtils.trim(request.emailAddress));
                    t.hset(userKey, "primaryEmail", StringUtils.trim(request.emailAddress));
                }

                // Each social id is scored by the new id, and a social id already linked to
                // another user moves to this one.
                if (response.facebookUser != null) {
                    t.zadd("users:facebook", userId, response.facebookUser.getId());
                }

                if (response.googleUser != null) {
                    t.zadd("users:google", userId, response.googleUser.getId());
                }

                if (response.twitterUser != null) {
                    t.zadd("users:twitter", userId, "" + response.twitterUser.getId());
                }

                if (response.linkedInUser != null) {
                    t.zadd("users:linkedin", userId, response.linkedInUser.id);
                }

                // Blank fields are not stored, including empty strings that addResponseInformation
                // kept.
                if (StringUtils.isNotBlank(request.firstName)) {
                    t.hset(userKey, "firstName", StringUtils.trim(request.firstName));
                }

                if (StringUtils.isNotBlank(request.lastName)) {
                    t.hset(userKey, "lastName", StringUtils.trim(request.lastName));
                }

                if (StringUtils.isNotBlank(request.name)) {
                    t.hset(userKey, "name", StringUtils.trim(request.name));
                }

                if (StringUtils.isNotBlank(request.password)) {
                    t.hset(userKey, "encryptedPassword", PasswordUtil.encryptPassword(StringUtils.trim(request.password)));
                }

                t.exec();

                return userId.intValue();
            }
        });


        // Intercom gets the untrimmed email and the new id as a string. When create returns null,
        // no intercom field is written, and otherwise the field is written after the transaction.
        if (StringUtils.isNotBlank(request.emailAddress)) {

            User user = new User().setEmail(request.emailAddress).setUserId(userId.toString());
            final User saved = IntercomUtil.create(user);

            if (user != null && saved != null) {

                RedisUtil.jedis(new RedisUtil.WithJedisNull() {
                    @Override
                    public void process(Jedis jedis) {
                        jedis.hset("users:" + userId, "intercom", saved.getId());
                    }
                });
            }
        }

        return userId;
    }


    /**
     * Only null fields are filled, so an empty string in the request is kept. add then skips it as
     * blank: a firstName of "" stores no firstName, whatever the response holds.
     */
    static void addResponseInformation(AuthenticationRequest request, AuthenticationResponse response) {
        if (request.firstName == null) {
            request.firstName = response.getFirstName();
        }

        if (request.lastName == null) {
            request.lastName = response.getLastName();
        }

        if (request.name == null) {
            request.name = response.getName();
        }
    }

    public static Set<String> getSessionsForUser(final Integer userId) {
        if (userId == null) {
            return null;
        }

        return RedisUtil.execute(new RedisUtil.WithJedis<Set<String>>() {
            @Override
            public Set<String> process(Jedis jedis) {
                // Tokens are scored by user id in users:sessions, so this lists the user's tokens,
                // and a user with none gives an empty set.
                return jedis.zrangeByScore("users:sessions", userId, userId);
            }
        });
    }

    public static void remove(final Integer userId) {
        if (userId == null) {
            return;
        }

        RedisUtil.jedis(new RedisUtil.WithJedisNull() {
            @Override
            public void process(Jedis jedis) {
                // Each session is deleted through SessionUtil.remove in its own transaction,
                // before the user's transaction runs.
                Set<String> sessions = jedis.zrangeByScore("users:sessions", userId, userId);

                for (String s : sessions) {
                    SessionUtil.remove(s);
                }

                // Roles are read first because the transaction deletes users:<id>:roles, and each
                // role name is needed to clear users:roles:<role>.
                Set<String> roles = jedis.smembers("users:" + userId + ":roles");

                Transaction t = jedis.multi();
                t.zrem("users", userId.toString());
                for (String role : roles) {
                    t.srem("users:roles:" + role, userId.toString());
                }
                t.del("users:" + userId + ":roles");
                t.del("users:" + userId);
                // Drops every external id and email scored by this user. users:sequence is left as
                // is, so add does not hand out this id again.
                t.zremrangeByScore("users:twitter", userId, userId);
                t.zremrangeByScore("users:facebook", userId, userId);
                t.zremrangeByScore("users:linkedin", userId, userId);
                t.zremrangeByScore("users:google", userId, userId);
                t.zremrangeByScore("users:email", userId, userId);
                t.exec();
            }
        });

    }


    /**
     * Both sets are written through one Transaction so the user's role set and the role's user set
     * stay in step. The role is stored untrimmed.
     */
    public static void addRole(final Integer userId, final String role) {
        if (userId == null || StringUtils.isBlank(role)) {
            return;
        }

        RedisUtil.transaction(new RedisUtil.WithTransaction() {
            @Override
            public void process(Transaction transaction) {
                transaction.sadd("users:" + userId + ":roles", role);
                transaction.sadd("users:roles:" + role, userId.toString());
            }
        });
    }


    public static void removeRole(final Integer userId, final String role) {
        if (userId == null || StringUtils.isBlank(role)) {
            return;
        }

        RedisUtil.transaction(new RedisUtil.WithTransaction() {
            @Override
            public void process(Transaction transaction) {
                transaction.srem("users:" + userId + ":roles", role);
                transaction.srem("users:roles:" + role, userId.toString());
            }
        });
    }


    public static Set<Integer> getUserIdsInRole(final String role) {
        Set<Integer> set = new HashSet<>();

        // A blank role gives an empty set, not null.
        if (StringUtils.isBlank(role)) {
            return set;
        }

        Set<String> strings = RedisUtil.execute(new RedisUtil.WithJedis<Set<String>>() {
            @Override
            public Set<String> process(Jedis jedis) {
                return jedis.smembers("users:roles:" + role);
            }
        });

        for (String string : strings) {
            set.add(NumberUtils.createInteger(string));
        }

        return set;
    }


    public static boolean isUserInRole(final Integer userId, final String role) {
        if (userId == null) {
            return false;
        }

        // A blank role counts as no requirement and passes for any non-null user id.
        if (StringUtils.isBlank(role)) {
            return true;
        }

        return RedisUtil.execute(new RedisUtil.WithJedis<Boolean>() {
            @Override
            public Boolean process(Jedis jedis) {
                return jedis.sismember("users:" + userId + ":roles", role);
            }
        });
    }


}
