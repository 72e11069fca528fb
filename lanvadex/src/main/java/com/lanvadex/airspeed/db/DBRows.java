package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Rows read from a ResultSet. Column names and types come from the Dictionary of the query, and
 * enum columns show the names that the Dictionary holds for their stored codes.
 */
public class DBRows extends Rows {

    private final Dictionary m_dict;

    /**
     * @param key Key of the result shape, such as the query text.
     */
    public DBRows(String key, ResultSet rs) throws Exception {
        super(new ArrayList<Row>());
        m_dict = Dictionary.get(key, rs, true);
        while (rs.next()) {
            Row row = new Row();
            for (int i = 0; i < m_dict.m_cols; i++) {
                Object value = rs.getObject(i + 1);
                if (value != null && m_dict.m_enums[i] != null) {
                    value = getName(m_dict.m_enums[i], value);
                } else if (value instanceof String && m_dict.m_types[i] == 3) {
                    value = ((String) value).trim();
                }
                row.set(m_dict.m_names[i], value);
            }
            m_rows.add(row);
        }
    }

    /**
     * @return The text that these rows show for a stored value: the enum name when a column of
     * these rows holds an enum with that code, else the value itself.
     */
    public String localize(String value) {
        for (int i = 0; i < m_dict.m_cols; i++) {
            if (m_dict.m_enums[i] != null) {
                Object name = getName(m_dict.m_enums[i], value);
                if (name != value) {
                    return (String) name;
                }
            }
        }
        return value;
    }

    private static Object getName(Dictionary.DBEnum dbenum, Object value) {
        long code;
        if (value instanceof Number) {
            code = ((Number) value).longValue();
        } else {
            String text = value.toString().trim();
            if (text.length() == 1 && !Character.isDigit(text.charAt(0))) {
                code = text.charAt(0);
            } else {
                try {
                    code = Long.parseLong(text);
                } catch (NumberFormatException e) {
                    return value;
                }
            }
        }
        int index = (int) (code - dbenum.min);
        if (index < 0 || index >= dbenum.values.length || dbenum.values[index] == null) {
            return value;
        }
        return dbenum.values[index];
    }
}
