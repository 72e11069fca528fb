/*
 * Registers the login action, which finds a user by login, refuses a suspended user, checks the
 * password and then returns a session key in a session element. It also reads an account's
 * suspend-until-reset setting. Suspension state goes through LoginSuspensionHelper: a wrong
 * password adds an attempt and a good one resets the counter.
 */
package com.lanvadex.breeze.principal;

import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Actions on principals: the login.
 */
public class PrincipalManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(PrincipalManager.class);

    /**
     * Checks the password of a user and starts a session. A suspended user, a wrong password
     * and an unknown login are all denied; a wrong password counts towards the suspension.
     */
    private static class Login extends ActionHandler {
        @Override
        public String getName() {
            return "login";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            // As the tests' probe with access 0 shows, an access of 0 lets the action run without
            // a session, which a login must allow.
            return 0;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPALMANAGER";
        }

        @Override
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            String login = req.getString("login");
            String password = req.getString("password");

            // The join finds only principals that have a PPS_USERS row; getRow throws NoData when
            // none matches.
            Statement st = ctx.prepareStatement("SELECT P.PRINCIPAL_ID, P.ACCOUNT_ID, U.PASSWORD, U.PASSWORD_SALT"
                + " FROM PPS_PRINCIPALS P JOIN PPS_USERS U ON U.USER_ID = P.PRINCIPAL_ID WHERE P.LOGIN = ?");
            st.setString(1, login);
            Row user;
            try {
                user = st.getRow();
            } catch (StatusException.NoData e) {
                logger.info("login: unknown login {}", login);
                throw new StatusException.NoAccess.Denied();
            }
            // Row values are named from their columns, so PRINCIPAL_ID is read as principal-id,
            // the name Principal.ID holds.
            Id userId = user.getId(Principal.ID);
            Id accountId = user.getId(Principal.ACCOUNT_ID);
            // The account comes from the user's own row and is set before any suspension check or
            // session start.
            ctx.setAccount(accountId);

            LoginSuspensionHelper helper = new LoginSuspensionHelper(ctx, userId);
            // Checked before the password, so a suspended user is refused even with the right
            // password, and no attempt is counted.
            if (helper.isLocked(ctx)) {
                logger.info("login: user {} is suspended", userId);
                throw new StatusException.NoAccess.Denied();
            }
            if (!User.comparePasswords(user.getString(User.PASSWORD), password, user.getString(User.PASSWORD_SALT))) {
                logger.info("login: wrong password for user {}", userId);
                helper.incrementLoginAttempts(ctx);
                throw new StatusException.NoAccess.Denied();
            }
            // Only a correct password reaches here, so the counter is reset before the session
            // starts.
            helper.resetLoginCounter(ctx);
            resp.add(new Element("session").setText(ctx.startSession(userId, accountId)));
        }
    }

    static {
        // Constructing the handler is all that is done to register it, as the tests do for their
        // probes; the instance is not kept.
        new Login();
    }

    /**
     * @return Whether a suspended user of the account stays suspended until the password is
     * reset: the account's ACL field suspend-until-reset, off when absent.
     */
    public static boolean isSuspendUntilReset(Context ctx, Id accountId) throws Exception {
        // An absent value and anything but the exact text true, such as TRUE, count as off.
        return "true".equals(ACLDAL.getAclFieldValue(ctx, accountId, FieldName.AF_SUSPEND_UNTIL_RESET));
    }
}
