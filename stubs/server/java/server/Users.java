package server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in cloud server: its users, by kii id.
 */
final class Users {

    static final class User {
        final String kiiId;
        String password;

        User(String kiiId, String password) {
            this.kiiId = kiiId;
            this.password = password;
        }
    }

    private final Map<String, User> byKiiId = new LinkedHashMap<String, User>();

    synchronized User add(String kiiId, String password) {
        User user = new User(kiiId, password);
        byKiiId.put(kiiId, user);
        return user;
    }

    synchronized User get(String kiiId) {
        return byKiiId.get(kiiId);
    }

    /** The user with this kii id and password, or null. */
    synchronized User check(String kiiId, String password) {
        User user = kiiId == null ? null : byKiiId.get(kiiId);
        return user != null && user.password.equals(password) ? user : null;
    }
}
