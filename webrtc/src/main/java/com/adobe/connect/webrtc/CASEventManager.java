package com.adobe.connect.webrtc;

import java.time.OffsetDateTime;
import java.util.Date;

/**
 * Reads the values of the media-service events.
 */
public class CASEventManager {

    /**
     * @param text An ISO-8601 date and time with its offset, such as "2024-05-01T10:00:00.250Z".
     * @throws java.time.format.DateTimeParseException when the text is not one.
     */
    public static Date parseCASDate(String text) {
        return Date.from(OffsetDateTime.parse(text).toInstant());
    }
}
