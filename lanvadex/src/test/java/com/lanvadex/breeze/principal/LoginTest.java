/*
 * Exercises login through the running API server and checks the user rows it updates and the
 * lock-out mails it sends. Each test creates a fresh account and user directly through the
 * Context, logs in over HTTP with TestServer.call, then reads the stored user row back or asks
 * GreenMail for mail sent to that login's own domain. A GreenMail SMTP server is started once for
 * the class, and the SMTP settings point at it before any test runs.
 */
package com.lanvadex.breeze.principal;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.TestServer;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.*;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LoginTest {

    /**
     * This is only the start of the status element, so it matches whatever follows the subcode.
     */
    static final String DENIED = "<status code=\"no-access\" subcode=\"denied\"";
    static GreenMail mail;
    /**
     * Each test instance gets a new Context, which is closed after each test.
     */
    final Context ctx = new Context("t");

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        ConfigProperty.smtpHost = "127.0.0.1";
        // The port is read from the running SMTP server rather than taken from the setup object.
        ConfigProperty.smtpPort = mail.getSmtp().getPort();
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    @AfterEach
    void close() {
        ctx.close();
    }

    /**
     * Stores one field value for a principal or an account as an AclField row.
     */
    void field(Id id, String name, String value) throws Exception {
        AclField f = new AclField();
        f.set(AclField.ID, id);
        f.set(AclField.FIELD_ID, name);
        f.set(AclField.VALUE, value);
        ctx.update(f);
    }

    /** A user "login" with password "pw1" and e-mail at domain "login.test", in a new account. */
    Id user(String login, String type, boolean untilReset) throws Exception {
        Account a = new Account();
        // The account domain shows up in the lock-out mail as a URL.
        a.set(Account.DOMAIN_NAME, login + ".example");
        ctx.update(a);
        Id acc = a.getId(Account.ID);
        field(acc, FieldName.AF_FIRST_NAME, "Ann");
        field(acc, FieldName.AF_LAST_NAME, "Lee");
        // The account's first name, last name and e-mail show up together in the lock-out mail.
        field(acc, FieldName.AF_EMAIL, "ann@corp.test");
        field(acc, FieldName.AF_SUSPEND_UNTIL_RESET, String.valueOf(untilReset));
        User u = new User();
        u.set(User.PASSWORD, "pw1");
        ctx.update(u);
        Id id = u.getId(User.ID);
        // The principal row is inserted directly, binding user id, account id, login and principal
        // type.
        Statement st = ctx.prepareStatement("INSERT INTO PPS_PRINCIPALS VALUES (?, ?, ?, 'N', ?)");
        st.setId(1, id);
        st.setId(2, acc);
        st.setString(3, login);
        st.setString(4, type);
        st.execute();
        // Each user's mail goes to a domain of its own, so getReceivedMessagesForDomain sees only
        // that test's messages.
        field(id, FieldName.AF_EMAIL, login + "@" + login + ".test");
        return id;
    }

    static String login(String login, String password) throws Exception {
        // The login and password go into the query unencoded, so they must stay URL-safe.
        return TestServer.call("action=login&login=" + login + "&password=" + password);
    }

    Row stored(Id id) throws Exception {
        return ctx.fetch(new User(id));
    }

    /** Fails the limit of logins with a wrong password. */
    static void lockOut(String login) throws Exception {
        // Makes exactly as many wrong logins as the limit, and each one is still denied.
        for (int i = 0; i < ConfigProperty.loginAttemptsBeforeLockOut; i++) {
            assertTrue(login(login, "bad").contains(DENIED));
        }
    }

    @Test
    void rightPasswordStartsSession() throws Exception {
        Id id = user("ok1", Principal.TYPE_USER, false);
        String answer = login("ok1", "pw1");
        assertTrue(answer.contains("<status code=\"ok\""), answer);
        Context later = new Context("later");
        // (?s) lets .* cross line breaks, which leaves only the session token for a separate
        // Context to adopt.
        later.setSession(answer.replaceAll("(?s).*<session>(.*)</session>.*", "$1"));
        assertTrue(later.isLoggedIn());
        assertEquals(id, later.getUser());
        assertNotNull(later.getAccount());
    }

    @Test
    void wrongPasswordAndUnknownLoginAreDenied() throws Exception {
        user("bad1", Principal.TYPE_USER, false);
        assertTrue(login("bad1", "pw2").contains(DENIED));
        assertTrue(login("nobody1", "pw1").contains(DENIED));
    }

    @Test
    void plainPasswordIsStoredHashedAndSalted() throws Exception {
        Row row = stored(user("hash1", Principal.TYPE_USER, false));
        assertTrue(row.getString(User.PASSWORD).startsWith("#V1#"));
        assertEquals(16, row.getString(User.PASSWORD_SALT).length());
        assertTrue(login("hash1", "pw1").contains("<session>"));
    }

    @Test
    void tooManyWrongPasswordsSuspendAndMail() throws Exception {
        Id id = user("lock1", Principal.TYPE_USER, false);
        lockOut("lock1");
        // Once the user is locked out, even the right password is denied.
        assertTrue(login("lock1", "pw1").contains(DENIED));
        // Integer division truncates. For example, with a 30-minute period, an unlock date 29.9
        // minutes ahead gives 29, which is the period minus one.
        long minutes = (stored(id).getDate(User.UNLOCK_DATE).getTime() - System.currentTimeMillis()) / 60000;
        assertEquals(ConfigProperty.userLockOutPeriod - 1, minutes);
        String key = stored(id).getString(User.PASSWORD_KEY);
        assertEquals(12, key.length());
        MimeMessage[] got = mail.getReceivedMessagesForDomain("lock1.test");
        assertEquals(1, got.length);
        assertEquals("Your login lock1 is suspended", got[0].getSubject());
        assertEquals(ConfigProperty.noreplyEmailAddress, got[0].getReplyTo()[0].toString());
        String body = GreenMailUtil.getBody(got[0]);
        // The body must hold the password key, the account URL, the attempt limit, the lock-out
        // period and the account's contact details.
        for (String s : new String[] { key, "http://lock1.example", "After " + ConfigProperty.loginAttemptsBeforeLockOut + " incorrect",
                ConfigProperty.userLockOutPeriod + " minutes", "Ann Lee (ann@corp.test)" }) {
            assertTrue(body.contains(s), s + " in " + body);
        }
    }

    @Test
    void rightPasswordResetsCount() throws Exception {
        Id id = user("count1", Principal.TYPE_USER, false);
        login("count1", "bad");
        login("count1", "bad");
        // Each wrong password increments the stored count, and a right one sets it back to 0.
        assertEquals(2L, stored(id).getLong(User.LOGIN_ATTEMPTS));
        login("count1", "pw1");
        assertEquals(0L, stored(id).getLong(User.LOGIN_ATTEMPTS));
    }

    @Test
    void existsForStoredPrincipalOnly() throws Exception {
        assertTrue(new LoginSuspensionHelper(ctx, user("ex1", Principal.TYPE_USER, false)).exists(ctx));
        // An id with no stored principal gives false.
        assertFalse(new LoginSuspensionHelper(ctx, new Id(-5)).exists(ctx));
    }

    @Test
    void suspendUntilResetAccountGetsResetTemplate() throws Exception {
        user("reset1", Principal.TYPE_USER, true);
        lockOut("reset1");
        MimeMessage[] got = mail.getReceivedMessagesForDomain("reset1.test");
        assertEquals(1, got.length);
        // With the account's suspend-until-reset field set to true, the mail uses a different
        // subject.
        assertTrue(got[0].getSubject().endsWith("until you reset your password"));
    }

    @Test
    void externalUserGetsNoMailWhenPasswordChangeIsOff() throws Exception {
        user("ext1", Principal.TYPE_EXTERNAL_USER, false);
        lockOut("ext1");
        // An external user is locked out like any other user, but no mail reaches its domain.
        assertTrue(login("ext1", "pw1").contains(DENIED));
        assertEquals(0, mail.getReceivedMessagesForDomain("ext1.test").length);
    }
}
