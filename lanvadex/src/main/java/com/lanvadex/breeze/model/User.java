/*
 * Describes a user record in the PPS_USERS table that holds password data and related lockout and
 * opt-out columns. validate turns any clear-text password into a salted hash before it is stored.
 * comparePasswords checks a login attempt by hashing the clear text with the stored salt and
 * comparing the result. Hashed values are marked by a "#V1#" prefix followed by base64, and this
 * prefix is how validate and comparePasswords tell hashed values from clear ones.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;

import java.security.MessageDigest;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class User extends Info {

    private static final Logger logger = LogManager.getLogger(User.class);

    private static final Fields fields = new Fields("PPS_USERS");

    public static final String ID           = fields.primaryKey("user-id");

    /**
     * Holds either clear text before validate runs, or the "#V1#"-prefixed hash afterwards.
     */
    public static final String PASSWORD                = fields.addString("password", 0, 64);
    public static final String PASSWORD_KEY            = fields.addString("password-key", 1, 30);

    public static final String PASSWORD_EXPIRES        = fields.addDate("password-expires");
	public static final String PASSWORD_SALT           = fields.addString("password-salt", 0, 32);
    public static final String LOGIN_ATTEMPTS          = fields.addId("login-attempts");
    public static final String LOGIN_ATTEMPT_TIMEOUT   = fields.addDate("login-attempt-timeout");
    public static final String UNLOCK_DATE             = fields.addDate("unlock-date");
    public static final String CHANGE_PASSWORD_ATTEMPTS  = fields.addLong("change-password-attempts");

    public static final String DEFAULT_MIN_PWD_LENGTH  = "4";
	public static final String DEFAULT_MAX_PWD_LENGTH  = "32";

    /**
     * Passed to SecureHashUtil.getRandomString when a new salt is made; the iteration count sets
     * how many SHA-256 rounds hashPassword runs.
     */
    private static final int PASSWORD_SALT_LEN = 16;
    private static final int PASSWORD_HASH_ITERATION_COUNT = 1000;

    public static final String OPT_OUT_KEY         = fields.addString("opt-out-key", 1, 30);
    public static final String OPT_OUT_KEY_EXPIRES = fields.addDate("opt-out-key-expires");
    public static final String OPT_OUT_UPDATED     = fields.addDate("opt-out-updated");

	// mark the secret fields as special
	static {
		// The lookups must come after the columns are registered, which is why this block follows
		// their declarations.
		fields.fields.get(PASSWORD).special = 6;
		fields.fields.get(PASSWORD_KEY).special = 6;		
		fields.fields.get(OPT_OUT_KEY).special = 6;
	}
	
    @Override
    protected Fields getFields() { return(fields); }

    public User() { }
    public User(Row row) { super(row); }
    public User(Id id) throws StatusException { set(ID, id); }

    // auto-hash a plain @password (hashed values start with "#V")
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid, Exception {
        // Any present, non-null value without the "#V" prefix counts as clear text; each such save
        // draws a fresh salt, so the salt and hash columns are replaced together.
        if(contains(PASSWORD) && (!isNull(PASSWORD) && !getString(PASSWORD).startsWith("#V"))) {
            String salt = getPasswordSalt();
            set(PASSWORD_SALT, salt);
            set(PASSWORD, hashPassword(getString(PASSWORD), salt));        }
    }

    /** Unsalted SHA-1 hash, used when no salt is present. */
	private static String hashPassword(String password) throws Exception {
        // The password bytes use the platform default charset, so the same password can hash
        // differently on hosts with different default encodings.
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(password.getBytes());
        byte[] hash = sha.digest();
		
        return("#V1#" + TextUtil.base64encode(hash));
    }

    public static String getPasswordSalt() throws Exception {
        return(SecureHashUtil.getRandomString(PASSWORD_SALT_LEN));
    }
    
    public static String hashPassword(String password, String salt) throws Exception {
        // A null password fails as a missing PASSWORD, whereas a null salt selects the unsalted
        // path below.
        if (password == null) {
            throw (new StatusException.Invalid.Missing(PASSWORD, 0));
        }
		String hashedPassword = null;
		if (salt != null) {
			String work = salt + password;
	        MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] hash = work.getBytes();
            // The first round digests the bytes of salt+password, and each later round digests the
            // previous 32-byte result. For salt "ab" and password "pw", "abpw" is hashed once,
            // then that output is rehashed 999 more times.
            for (int i = 0; i < PASSWORD_HASH_ITERATION_COUNT; i++) {
                sha.update(hash);
                hash = sha.digest();
            }
    		hashedPassword = "#V1#" + TextUtil.base64encode(hash);
		} else {
			hashedPassword = hashPassword(password);
		}
        return(hashedPassword);
    }

 	/**
     * Checks a clear password against the stored password.
     */
    public static boolean comparePasswords(String storedPassword, String clearPassword, String passwordSalt) {
		boolean result = false;
		// A null stored or clear password returns false without hashing.
		if (storedPassword != null && clearPassword != null) {
            try {
                String hashedPassword = hashPassword(clearPassword, passwordSalt);
                // Matches either the freshly hashed value, or for a stored value lacking "#V", the
                // clear text compared directly; any exception is logged and the result stays
                // false.
                result = storedPassword.equals(hashedPassword)
                        || (!storedPassword.startsWith("#V") && storedPassword.equals(clearPassword));
            } catch (Exception e) {
                logger.warn("User.comparePasswords(), exception caught, e=" + e);
            }
		}
		return result;
	}
}
