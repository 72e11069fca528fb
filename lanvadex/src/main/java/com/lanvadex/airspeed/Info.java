package com.lanvadex.airspeed;

import com.lanvadex.airspeed.db.Dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of one table. Its Fields declare the table, the key and the columns it writes.
 */
public abstract class Info extends Row {

    protected abstract Fields getFields();

    /**
     * Called by Context.update before the row is written. Problems that do not stop the check at
     * once are added to es.
     */
    protected void validate(Context ctx, List<StatusException> es) throws Exception {
    }

    public Info() {
    }

    public Info(Row row) {
        super(row);
    }

    /**
     * One declared field.
     */
    public static class Field {
        public final String name;
        public final int type;
        public int special;
        Enum m_enum;

        Field(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * The fields of one table.
     */
    public static class Fields {
        public final Map<String, Field> fields = new LinkedHashMap<String, Field>();
        final String m_table;
        String m_key;
        final List<String> m_ids = new ArrayList<String>();
        final List<String> m_subkeys = new ArrayList<String>();
        String m_created;

        public Fields(String table) {
            m_table = table;
        }

        private String add(String name, int type) {
            Dictionary.addType(name, type);
            fields.put(name, new Field(name, type));
            return name;
        }

        public String primaryKey(String name) {
            m_key = name;
            return add(name, 4);
        }

        public String addId(String name) {
            m_ids.add(name);
            return add(name, 4);
        }

        /**
         * A subkey narrows fetch, update and delete when it is set.
         */
        public String addSubkey(String name) {
            m_ids.add(name);
            m_subkeys.add(name);
            return add(name, 4);
        }

        public String addString(String name, int min, int max) {
            return add(name, 0);
        }

        public String addChar(String name) {
            return add(name, 3);
        }

        public String addLong(String name) {
            return add(name, 1);
        }

        public String addDate(String name) {
            return add(name, 2);
        }

        /**
         * The date-created field, set when the row is inserted.
         */
        public String addCreated() {
            m_created = add("date-created", 2);
            return m_created;
        }

        public Enum addEnum(String field) {
            Enum e = new Enum(fields.get(field));
            Dictionary.addEnum(Dictionary.xmlToDb(m_key), Dictionary.xmlToDb(field), e.m_map);
            return e;
        }
    }

    /**
     * Names for the codes that a field stores. The Info writes the code for a name, and DBRows
     * show the name for a code.
     */
    public static class Enum {
        final Map<String, Long> m_map = new HashMap<String, Long>();
        private final Field m_field;

        Enum(Field field) {
            m_field = field;
            field.m_enum = this;
        }

        public String add(char code, String name) {
            m_map.put(name, Long.valueOf(code));
            return name;
        }

        Object toCode(Object value) {
            Long code = (value == null) ? null : m_map.get(value.toString());
            if (code == null) {
                return value;
            }
            return (m_field.type == 3) ? String.valueOf((char) code.longValue()) : code;
        }
    }
}
