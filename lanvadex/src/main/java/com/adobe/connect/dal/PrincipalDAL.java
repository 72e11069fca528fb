package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.User;

import java.util.Date;

/**
 * Reads and writes the login data of users (PPS_USERS; a user's id is its principal id).
 */
public class PrincipalDAL {

    /**
     * @return The date until which the user is suspended, or null when never suspended.
     */
    public static Date getUnlockDateForUser(Context ctx, Id userId) throws Exception {
        Statement st = ctx.prepareStatement("SELECT UNLOCK_DATE FROM PPS_USERS WHERE USER_ID = ?");
        st.setId(1, userId);
        return st.getRow().getDate(User.UNLOCK_DATE);
    }

    /**
     * @return The number of failed logins, this one included.
     */
    public static Long incrementUserLoginAttempts(Context ctx, Id userId) throws Exception {
        Statement st = ctx.prepareStatement("UPDATE PPS_USERS SET LOGIN_ATTEMPTS = COALESCE(LOGIN_ATTEMPTS, 0) + 1 WHERE USER_ID = ?");
        st.setId(1, userId);
        st.execute();
        st = ctx.prepareStatement("SELECT LOGIN_ATTEMPTS FROM PPS_USERS WHERE USER_ID = ?");
        st.setId(1, userId);
        return st.getRow().getLong(User.LOGIN_ATTEMPTS);
    }

    /**
     * Suspends the user for the configured lock-out period from now.
     * @return The unlock date.
     */
    public static Date suspendUserForTooManyIncorrectLogins(Context ctx, Id userId) throws Exception {
        Date unlockDate = new Date(ctx.getDate().getTime() + ConfigProperty.userLockOutPeriod * 60000L);
        Statement st = ctx.prepareStatement("UPDATE PPS_USERS SET UNLOCK_DATE = ? WHERE USER_ID = ?");
        st.setObject(1, unlockDate);
        st.setId(2, userId);
        st.execute();
        return unlockDate;
    }

    public static void resetUserLoginAttempts(Context ctx, Id userId) throws Exception {
        Statement st = ctx.prepareStatement("UPDATE PPS_USERS SET LOGIN_ATTEMPTS = 0 WHERE USER_ID = ?");
        st.setId(1, userId);
        st.execute();
    }

    /**
     * Stores the key with which the user of that login in that account may set a new password.
     */
    public static void updateUserPasswordKeyByLogin(Context ctx, String login, String passwordKey, Id accountId) throws Exception {
        Statement st = ctx.prepareStatement("UPDATE PPS_USERS SET PASSWORD_KEY = ? WHERE USER_ID IN "
            + "(SELECT PRINCIPAL_ID FROM PPS_PRINCIPALS WHERE LOGIN = ? AND ACCOUNT_ID = ?)");
        st.setString(1, passwordKey);
        st.setString(2, login);
        st.setId(3, accountId);
        st.execute();
    }
}
