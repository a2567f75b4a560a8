package server;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in cloud server: its users, by kii id, with their accounts (email addresses and phone
 * numbers), profile and one-time codes, the invitations it sent, and the messages (mail, SMS and
 * push) it sent to addresses and users.
 */
final class Users {

    /** The server's one site. */
    static final String SITE = "local";

    static final class Account {
        final String type;
        final String address;
        boolean verified;
        String code;

        Account(String type, String address) {
            this.type = type;
            this.address = address;
        }
    }

    static final class User {
        final String kiiId;
        String password;
        String site = SITE;
        String displayName = "";
        String country;
        byte[] picture;
        final List<Account> accounts = new ArrayList<Account>();
        final Set<String> activationCodes = new HashSet<String>();

        User(String kiiId, String password) {
            this.kiiId = kiiId;
            this.password = password;
        }

        /** A user counts as verified once one of its addresses is. */
        boolean verified() {
            for (Account account : accounts) {
                if (account.verified) {
                    return true;
                }
            }
            return false;
        }

        Account account(String address) {
            for (Account account : accounts) {
                if (account.address.equals(address)) {
                    return account;
                }
            }
            return null;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> byKiiId = new LinkedHashMap<String, User>();
    /** invitation code -> {address, site} */
    private final Map<String, String[]> invitations = new HashMap<String, String[]>();
    private final Map<String, List<String>> sent = new HashMap<String, List<String>>();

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

    /** The user with this kii id, or with this address (a phone number read in the country). */
    synchronized User find(String name, String country) {
        User user = byKiiId.get(name);
        return user != null ? user : byAddress(normalise(name, country));
    }

    synchronized User byAddress(String address) {
        for (User user : byKiiId.values()) {
            if (user.account(address) != null) {
                return user;
            }
        }
        return null;
    }

    /** A new user with a new kii id. */
    synchronized User create(String password) {
        String kiiId;
        do {
            kiiId = "k" + code(10);
        } while (byKiiId.containsKey(kiiId));
        return add(kiiId, password);
    }

    /** Adds an account; an unverified one gets a verification code, sent to its address. */
    synchronized void addAccount(User user, String type, String address, boolean verified) {
        Account account = new Account(type, address);
        account.verified = verified;
        if (!verified) {
            account.code = code(6);
            send(address, "code=" + account.code);
        }
        user.accounts.add(account);
    }

    /** Invites an address to sign up on a site; the code goes to the address. */
    synchronized void invite(String address, String site) {
        String code = code(12);
        invitations.put(code, new String[] {address, site});
        send(address, "invitationCode=" + code + "&siteId=" + site);
    }

    /** Takes up the invitation with this code sent to this address: its site, or null. */
    synchronized String acceptInvitation(String code, String address) {
        String[] invitation = code == null ? null : invitations.get(code);
        if (invitation == null || !invitation[0].equals(address)) {
            return null;
        }
        invitations.remove(code);
        return invitation[1];
    }

    /** Where messages to a kii id go: the user's push streams. */
    PushEndpoint push;

    synchronized void send(String to, String message) {
        List<String> messages = sent.get(to);
        if (messages == null) {
            sent.put(to, messages = new ArrayList<String>());
        }
        messages.add(message);
        if (push != null && byKiiId.containsKey(to)) {
            push.publish(to, "IDENTITY", message, null);
        }
    }

    synchronized String lastMessageTo(String to) {
        List<String> messages = sent.get(to);
        return messages == null ? null : messages.get(messages.size() - 1);
    }

    synchronized String code(int length) {
        StringBuilder code = new StringBuilder();
        while (code.length() < length) {
            code.append(Character.forDigit(random.nextInt(36), 36));
        }
        return code.toString();
    }

    /** A phone number in E.164 when the country tells how to read it; other addresses as given. */
    static String normalise(String address, String country) {
        if (address == null || address.contains("@") || address.startsWith("+") || country == null
                || country.isEmpty()) {
            return address;
        }
        PhoneNumberUtil phones = PhoneNumberUtil.getInstance();
        try {
            return phones.format(phones.parse(address, country.toUpperCase()),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return address;
        }
    }
}
