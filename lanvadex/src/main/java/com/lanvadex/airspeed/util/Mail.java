/*
 * Exposes the configured no-reply sender address, read on each call.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;

/**
 * E-mail settings.
 */
public class Mail {

    public static String getNoreplyEmailAddress() {
        return ConfigProperty.noreplyEmailAddress;
    }
}
