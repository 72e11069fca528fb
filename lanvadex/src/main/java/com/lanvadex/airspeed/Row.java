/*
 * Keeps named values in insertion order and converts them when they are read. get reports an
 * absent name as Invalid.Missing, and the typed getters turn stored numbers, ids and text into the
 * wanted type or fail with Invalid.Format naming the field. Whenever a value is shown as text,
 * dates are written in ISO-8601 form with milliseconds and offset. columns() gives the database
 * names through Dictionary, in the same order as values().
 */
package com.lanvadex.airspeed;

import com.lanvadex.airspeed.db.Dictionary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered set of named values. Names are in XML form, such as "asset-id".
 */
public class Row {

    /**
     * Indexed by the type codes Info.Fields uses: 0 string, 1 number, 2 date, 3 char and 4 id. Any
     * other code maps to "unknown".
     */
    private static final String[] TYPE_NAMES = { "string", "number", "date", "char", "id", "unknown" };

    /**
     * A name stored with a null value still counts as present for contains and get.
     */
    protected final Map<String, Object> m_values = new LinkedHashMap<String, Object>();

    public Row() {
    }

    public Row(Row row) {
        // Only the map is new; the value objects, such as Dates, are shared with the source row.
        m_values.putAll(row.m_values);
    }

    /**
     * @param type Row type code, as Dictionary uses it.
     */
    public static String typeName(int type) {
        return (type >= 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : TYPE_NAMES[5];
    }

    public boolean contains(String name) {
        return m_values.containsKey(name);
    }

    public boolean isNull(String name) {
        // True both for an absent name and for a stored null.
        return m_values.get(name) == null;
    }

    public void set(String name, Object value) {
        m_values.put(name, value);
    }

    public Object get(String name) throws StatusException.Invalid.Missing {
        if (!m_values.containsKey(name)) {
            throw new StatusException.Invalid.Missing(name, 0);
        }
        return m_values.get(name);
    }

    /**
     * @return The value as text, or null for a null value.
     * @throws StatusException.Invalid.Missing when the name is absent.
     */
    public String getString(String name) throws StatusException.Invalid.Missing {
        return toText(get(name));
    }

    /**
     * @return The value as text, or null when absent or null.
     */
    public String getStringValue(String name) {
        // Never throws, because absent and null values give the same result here.
        return toText(m_values.get(name));
    }

    public Id getId(String name) throws StatusException.Invalid {
        Object value = get(name);
        if (value instanceof Id) {
            return (Id) value;
        }
        // Anything that is not an Id goes through getLong, so the text " 42 " or an Integer 42
        // both give Id 42, and null gives null.
        Long id = getLong(name);
        return (id == null) ? null : new Id(id);
    }

    public Long getLong(String name) throws StatusException.Invalid {
        Object value = get(name);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            // Other number types are cut by longValue, so 3.9 becomes 3.
            return ((Number) value).longValue();
        }
        if (value instanceof Id) {
            return ((Id) value).getDatabaseId();
        }
        try {
            // Text is trimmed first, and any other object is converted through toString.
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new StatusException.Invalid.Format(name, 0);
        }
    }

    public Date getDate(String name) throws StatusException.Invalid {
        Object value = get(name);
        // Only a stored Date is accepted; text, even a formatted date, is not parsed and gives
        // Invalid.Format.
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        throw new StatusException.Invalid.Format(name, 0);
    }

    /**
     * @return True only for the text "true".
     */
    public boolean getBoolean(String name) throws StatusException.Invalid.Missing {
        // An absent name throws through getString, while a null value or "TRUE" gives false.
        return "true".equals(getString(name));
    }

    public String[] columns() {
        String[] columns = new String[m_values.size()];
        int i = 0;
        for (String name : m_values.keySet()) {
            columns[i++] = Dictionary.xmlToDb(name);
        }
        return columns;
    }

    public Object[] values() {
        // Same order as columns(), so the two arrays line up index by index.
        return m_values.values().toArray();
    }

    /**
     * @return A new map of names to values as text, which the caller may change.
     */
    public Map<String, String> getResultMap() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> e : m_values.entrySet()) {
            result.put(e.getKey(), toText(e.getValue()));
        }
        return result;
    }

    public Iterable<String> names() {
        return m_values.keySet();
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            // Uses the JVM's default time zone; a zero offset is written as Z, and other offsets
            // as +hh:mm.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format((Date) value);
        }
        return value.toString();
    }

    @Override
    public String toString() {
        return m_values.toString();
    }
}
