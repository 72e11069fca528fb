package com.lanvadex.breeze.model;

/**
 * Names of ACL fields, and of the details of a notification e-mail.
 */
public class FieldName {

    // ACL fields of a principal or an account.
    public static final String AF_EMAIL                = "email";
    public static final String AF_FIRST_NAME           = "first-name";
    public static final String AF_LAST_NAME            = "last-name";
    public static final String AF_SUSPEND_UNTIL_RESET  = "suspend-until-reset";

    // ACL fields of a meeting or a recording.
    public static final String AF_USE_WEBRTC_AUDIO_VIDEO          = "use-webrtc-audio-video";
    public static final String AF_CAS_DELIVERED_RECORDING         = "cas-delivered-recording";
    public static final String AF_CREATE_CAS_DELIVERED_RECORDINGS = "create-cas-delivered-recordings";

    // Details of a notification e-mail; each but the first three fills {name} in the template.
    public static final String AF_AD_EMAIL_TEMPLATE     = "email-template";
    public static final String AF_AD_EMAIL_TO           = "email-to";
    public static final String AF_AD_REPLY_TO           = "reply-to";
    public static final String AF_AD_FROM_NAME          = "from-name";
    public static final String AF_AD_USER_FULL_NAME     = "user-full-name";
    public static final String AF_AD_USER_LOGIN         = "user-login";
    public static final String AF_AD_USER_EMAIL         = "user-email";
    public static final String AF_AD_LOGIN_ATTEMPTS     = "login-attempts";
    public static final String AF_AD_MINUTES_SUSPENDED  = "minutes-suspended";
    public static final String AF_AD_BASE_URL           = "base-url";
    public static final String AF_AD_PASSWORD_KEY       = "password-key";
    public static final String AF_AD_ACCOUNT_CONTACT    = "account-contact";
}
