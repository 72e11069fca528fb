/*
 * Turns a map of request parameters into a Row with one value per name, and can write those values
 * back out as a URL query string.
 */
package com.lanvadex.airspeed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The parameters of one action call.
 */
public class ActionRequest extends Row {

    /**
     * @param params Parameter names to values; a String[] value gives its first element.
     */
    public ActionRequest(Map<String, ?> params, Context ctx) {
        for (Map.Entry<String, ?> e : params.entrySet()) {
            Object value = e.getValue();
            if (value instanceof String[]) {
                // A multi-valued parameter keeps only its first value, and an empty array is
                // stored as null, so the name is still present but isNull is true.
                value = ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
            }
            set(e.getKey(), value);
        }
    }

    public String toQueryString() {
        StringBuilder s = new StringBuilder();
        for (String name : names()) {
            if (s.length() > 0) {
                s.append('&');
            }
            // Names come out in the Row's insertion order, and a null or absent value gives an
            // empty value, so {a=null, b="x y"} becomes "a=&b=x+y".
            String value = getStringValue(name);
            s.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return s.toString();
    }
}
