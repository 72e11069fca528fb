package com.lanvadex.breeze.principal;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * <pre>
 *
 * The LoginSuspensionHelper class handles the suspension of users due to too many
 * attempts to login to the system. It stores this info in the database and looks it up from there.
 * </pre>
 *
 */
public class LoginSuspensionHelper {
    private Id userId = null;
    private final Object lock = new Object();

    LoginSuspensionHelper(Context ctx, Id userId) throws Exception{
		this.userId = userId;
	}

	public boolean exists(Context ctx){
		try {
			ctx.fetch(Principal.class, Long.valueOf(userId.getDatabaseId()));
		}
		catch(Exception e){
			return(false);
		}
		return(true);
	}

    /**
     * Increments the user's login attempts and, once the configured number
     * of attempts is reached, suspends the user and sends them an email.
     * If the user is already suspended this method does nothing.
     */
    public void incrementLoginAttempts(Context ctx) throws Exception {
		synchronized(lock) {
            Date unlockDate = PrincipalDAL.getUnlockDateForUser(ctx, userId);

            // check the unlock date to determine if the user is suspended
            if (unlockDate == null || ctx.getDate().after(unlockDate)){
                Long loginAttempts = PrincipalDAL.incrementUserLoginAttempts(ctx, userId);

                // lock the user out if there are too many attempts and send them an email
                if(loginAttempts >= ConfigProperty.loginAttemptsBeforeLockOut){
                    unlockDate = PrincipalDAL.suspendUserForTooManyIncorrectLogins(ctx, userId);

                    if (isExternalUser(ctx)) {
                        if (ConfigProperty.externalUserPasswordChange) {
                            // external user, passwd reset is on, send email
                            emailUserNew(ctx, PrincipalManager.isSuspendUntilReset(ctx, ctx.getAccount()));
                        }
                    } else {
                        // internal user, always send email
                        emailUserNew(ctx, PrincipalManager.isSuspendUntilReset(ctx, ctx.getAccount()));
                    }
                }
            }
		}
	}
    
	/**
     * Checks the user's unlock date to determine if they are locked out.
     * @return whether or not the user is locked.
     */
    public Boolean isLocked(Context ctx)  throws Exception {
		synchronized(lock) {
            Date unlockDate = PrincipalDAL.getUnlockDateForUser(ctx, userId);
            if(unlockDate != null && (new Date()).before(unlockDate)){
				return(Boolean.TRUE);
			}
			else {
                unlockDate = PrincipalDAL.getUnlockDateForUser(ctx, userId);
                if(unlockDate == null || (new Date()).after(unlockDate)){
					return(Boolean.FALSE);
				}
			}
			return(Boolean.TRUE);
		}
	}

    /**
     * <pre>
     *  Resets the user's login attempt counter
     *  so when a user enters their password correctly, we can reset their login counter.
     * </pre>
     */
    public void resetLoginCounter(Context ctx)  throws Exception {
		synchronized(lock) {
            PrincipalDAL.resetUserLoginAttempts(ctx, userId);
		}
	}

    /**
     * Helper to send the suspension e-mail with a new password key.
     */
    private void emailUserNew(Context ctx, boolean isSuspendUntilReset) throws Exception {

        Row pr = ctx.fetch(Principal.class, Long.valueOf(userId.getDatabaseId()));
        String noReplyAddress = Mail.getNoreplyEmailAddress();

        // generate random key
        String passwordKey = SecureHashUtil.getRandomString(12);
        PrincipalDAL.updateUserPasswordKeyByLogin(ctx, pr.getString(Principal.LOGIN), passwordKey, pr.getId(Principal.ACCOUNT_ID));

		Account account = new Account(ctx, ctx.fetch(new Account(pr.getId(Principal.ACCOUNT_ID))));

        
        // get base url
        String baseUrl = ConfigProperty.adminProtocol + account.getString(Account.DOMAIN_NAME);
        Map<String, String> primaryContact = fetchPrimaryContact(ctx, pr.getId(Principal.ACCOUNT_ID));
        String contact = primaryContact.get(FieldName.AF_FIRST_NAME) + " " + primaryContact.get(FieldName.AF_LAST_NAME) + " (" + primaryContact.get(FieldName.AF_EMAIL) + ")";
        String supportContact = ConfigProperty.systemEmail;


        Map <String, String> details = new HashMap<String, String>();
        // send email to the user telling it that they've been locked out
        if (isSuspendUntilReset) {
            details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.USER_SUSPENDED_RESET_NOTIFICATION);
        } else {
            details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.USER_SUSPENDED_NOTIFICATION);
        }

        details.put(FieldName.AF_AD_EMAIL_TO, ACLDAL.getAclFieldValue(ctx, userId, "email"));
        details.put(FieldName.AF_AD_USER_FULL_NAME, pr.getString(Principal.NAME));
        details.put(FieldName.AF_AD_USER_LOGIN, pr.getString(Principal.LOGIN));
        details.put(FieldName.AF_AD_USER_EMAIL, contact);
        details.put(FieldName.AF_AD_FROM_NAME, "Adobe Connect Notifications");
        details.put(FieldName.AF_AD_REPLY_TO, noReplyAddress);
        details.put(FieldName.AF_AD_LOGIN_ATTEMPTS, String.valueOf(ConfigProperty.loginAttemptsBeforeLockOut));
        details.put(FieldName.AF_AD_MINUTES_SUSPENDED, String.valueOf(ConfigProperty.userLockOutPeriod));
        details.put(FieldName.AF_AD_BASE_URL, baseUrl);

        details.put(FieldName.AF_AD_PASSWORD_KEY, passwordKey);

        details.put(FieldName.AF_AD_ACCOUNT_CONTACT, supportContact);

        BatchManager.sendEMail(ctx, null, userId, details, null, null);

    }

    private Map<String, String> fetchPrimaryContact(Context ctx, Id accountId) throws Exception {
        Map<String, String> result = new HashMap<String, String>();
        Rows rows = ACLDAL.getFields(ctx, accountId);
        Iterator <Row> iter = rows.iterator();
        while(iter.hasNext()) {
            Row row = iter.next();
            if (row.getString("name").equals(FieldName.AF_EMAIL)) {
                result.put(FieldName.AF_EMAIL, row.getString(AclField.VALUE));
            } else if (row.getString("name").equals(FieldName.AF_FIRST_NAME)) {
                result.put(FieldName.AF_FIRST_NAME, row.getString(AclField.VALUE));
            } else if (row.getString("name").equals(FieldName.AF_LAST_NAME)) {
                result.put(FieldName.AF_LAST_NAME, row.getString(AclField.VALUE));
            }
        }
        return result;
    }

    protected boolean isExternalUser(Context ctx) throws Exception {

        Principal principal = new Principal(userId);
        return Principal.TYPE_EXTERNAL_USER.equals(ctx.fetch(principal).getString(Principal.TYPE));
    }
    
}
