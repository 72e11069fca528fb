package com.lanvadex.breeze.model;

/**
 * Names of the notification e-mail templates; each is a resource templates/NAME.txt.
 */
public class Action {

    public static final String USER_SUSPENDED_NOTIFICATION       = "user-suspended-notification";
    public static final String USER_SUSPENDED_RESET_NOTIFICATION = "user-suspended-reset-notification";
}
