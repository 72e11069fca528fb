package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.Main;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Column metadata for one result shape, cached per key in m_dicts, plus static registries for
 * enums, XML type codes and DB/XML name conversion.
 */
public class Dictionary {

    private static final Logger logger = LogManager.getLogger(Dictionary.class);

    /**
     * Shared enum table. min, max and values are unset until getEnum fills them and sets
     * initialized.
     */
    protected static class DBEnum {
        public final Map map;                      // Default map between names and values.
        public int min;                            // Smallest value in enumerated set,
        public int max;                            // Largest value in enumerated set.
        public String[] values;                    // Index by (val-min) for name.
        public boolean initialized;

        protected DBEnum(Map enu) {
            this.map = enu;
        }
    }

    /**
     * The first instance created becomes the registered FieldEnum.
     */
    public abstract static class FieldEnum extends Info {
        /**
         * Later instances are still constructed but do not replace the registered one, so
         * getFieldEnum always returns the first.
         */
        public FieldEnum() {
            if (m_fieldEnum != null) {
                return;
            }
            m_fieldEnum = this;
        }

        public abstract String getSelect(String table, String where) throws Exception ;

        public abstract long getFieldId(String aTable) throws Exception;

        public abstract String getInsert();

        public abstract String getUpdate();
    }


    public static class FieldEnums {
        /** @see #add(String) */
        public static final int NO_FLAGS = 0;
        /** @see #add(String, int) */
        public static final int REQUIRED = 1;

        public Map<String, Integer> fields = new HashMap<String, Integer>();

        /**
         * Add a field to the set.
         *
         * @param field Field to add.
         */
        public void add(String field) {
            this.add(field, NO_FLAGS);
        }

        /**
         * Add a field to the set with specified flags.
         *
         * @param field Field to add.
         * @param flags How we want to treat the field.
         */
        public void add(String field, int flags) {
            fields.put(field, new Integer(flags));
        }

        public Iterator<String> iterator() {
            return fields.keySet().iterator();
        }

        public boolean contains(String field) {
            return fields.containsKey(field);
        }

        /**
         * A field never added has no flags entry, so this throws NullPointerException instead of
         * returning false.
         */
        public boolean isRequired(String field) {
            Integer flags = fields.get(field);

            return (flags.intValue() & REQUIRED) == REQUIRED;
        }
    }


    private static final Set<String> m_markers = new HashSet<String>();  // Set of possible name markers.

    private static final Map<String, DBEnum> m_dbEnums = new HashMap<String, DBEnum>();       // Enumerated values

    private static final Map<String, Dictionary> m_dicts = new ConcurrentHashMap<String, Dictionary>();        // Collection of dictionaries.

    private static final Map<String, Integer> m_xmlTypes = new ConcurrentHashMap<String, Integer>();

    private static FieldEnum m_fieldEnum = null;

    /**
     * Get dictionary for key, creating if necessary.
     *
     * @param key  Key to the dictionary.
     * @param rs   ResultSet containing first Row.
     * @param enums True if enums should be resolved when EnumSets are found.
     * @return Dictionary for rs.
     * @throws java.lang.Exception On Error creating Row.
     */
    protected static Dictionary get(String key, ResultSet rs, boolean enums) throws Exception {
        // A dictionary is built from the first ResultSet seen for key; later result sets with the
        // same key reuse it even if their columns differ.
        Dictionary dict = m_dicts.get(key);
        if (dict == null) {
            dict = create(key, rs, enums);
        }
        return dict;
    }

    protected static Dictionary create(String key, ResultSet rs, boolean enums) throws Exception {
        synchronized (m_dicts) {
            // Checked again under the lock so that two threads that both missed in get store only
            // one Dictionary per key.
            Dictionary dict = m_dicts.get(key);
            if (dict == null) {
                dict = new Dictionary(rs.getMetaData(), enums);
                m_dicts.put(key, dict);
            }
            return dict;
        }
    }

    protected int m_cols;          // number of columns.
    protected int[] m_types;       // column type
    protected int[] m_sqlTypes;    // java.sql column type.
    protected String[] m_names;       // column name.
    protected DBEnum[] m_enums;       // column enumeration, if any.

    private Dictionary(ResultSetMetaData rs, boolean enums) throws SQLException {
        // Number of columns in the row.
        m_cols = rs.getColumnCount();

        // List of column descriptors.
        m_names = new String[m_cols];
        m_enums = new DBEnum[m_cols];
        m_types = new int[m_cols];
        m_sqlTypes = new int[m_cols];

        // Set this once we find a related marker.
        String mark = null;

        for (int i = 0; i < m_cols; i++) {
            // JDBC columns are 1-based. Markers are matched against the upper-cased name, so a
            // mark registered in lower case never matches.
            String dbName = rs.getColumnName(i + 1).toUpperCase();

            // If we don't have a marker already, check if this name has one.
            if (null == mark && m_markers.contains(dbName))
                mark = dbName + "_";

            // Get the name to use in SOAP.
            m_names[i] = dbToXml(dbName);

            // Once a marker column is seen, that column and every later one try MARK_NAME before
            // NAME. Earlier columns use the plain name only.
            m_enums[i] = enums ? getEnum(mark, dbName) : null;

            // Determine the Row type code for this column.
            m_sqlTypes[i] = rs.getColumnType(i + 1);

            switch (m_sqlTypes[i]) {
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    m_types[i] = 2;
                    break;

                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                case Types.CLOB:
                    m_types[i] = 0;
                    break;

                case Types.CHAR:
                    m_types[i] = 3;
                    break;

                // The -id test uses the converted XML name, so a numeric column ASSET_ID gets 4,
                // while a VARCHAR ASSET_ID stays 0.
                default:
                    // -id fields get their own type code.
                    if (m_names[i].endsWith("-id"))
                        m_types[i] = 4;
                    else
                        m_types[i] = 1;
                    break;
            }
        }
    }

    /**
     * Get the DBEnum for a given enum name, initializing its value table on first use.
     *
     * @param mark Marker for the enum type (null for none)
     * @param name Enum name.
     */
    private static synchronized DBEnum getEnum(String mark, String name) {
        Iterator i;

        // mark arrives already ending in "_". With no marker, both lookups below use the plain
        // name.
        if (null == mark)
            mark = "";

        // Lookup this enum in the table, prefering the marker version.
        DBEnum dbenum = m_dbEnums.get(mark + name);
        if (dbenum == null) {
            dbenum = m_dbEnums.get(name);
            if (dbenum == null)
                return null;
        }
        // A table is built only once per DBEnum, and the method is synchronized, so one thread
        // fills it.
        if (dbenum.initialized)
            return dbenum;

        dbenum.min = Integer.MAX_VALUE;
        dbenum.max = Integer.MIN_VALUE;
        i = dbenum.map.values().iterator();
        // Map values must be Long. An empty map throws here, because min and max would otherwise
        // keep their sentinel values.
        if (!i.hasNext())
            throw new RuntimeException("Enumerated type " + name +
                " is empty.");
        while (i.hasNext()) {
            int value = ((Long) i.next()).intValue();

            if (value > dbenum.max)
                dbenum.max = value;
            if (value < dbenum.min)
                dbenum.min = value;
        }

        // Example: values 3, 5 and 9 give min 3, max 9 and an array of 7. Index 0 holds the name
        // for 3, and the slots for 4, 6, 7 and 8 stay null. If two names share a value, the one
        // iterated last wins.
        dbenum.values = new String[dbenum.max - dbenum.min + 1];

        i = dbenum.map.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            int value = ((Long) e.getValue()).intValue();

            dbenum.values[value - dbenum.min] = (String)e.getKey();
        }

        dbenum.initialized = true;

        return dbenum;
    }

    /**
     * Add an enumerated set. <p>
     * All enums must be registered before startup has completed.
     *
     * @param mark  Representing a class of enumed types.
     * @param name  of the enumerated field (from database).
     * @param enums Map from names to values for this enum set.
     */
    public static synchronized void addEnum(String mark, String name, Map enums) {
        // Dictionaries resolve enums when they are built, so registration is closed once startup
        // has finished.
        if (Main.initialized) {
            throw new RuntimeException("Cannot register enums after startup.");
        }
        // Check if we've already defined the enum.
        if (m_dbEnums.containsKey(mark + "_" + name)) {
            throw new RuntimeException("Enum " + mark + "_" + name + " already registered.");
        }

        // Remember all possible markers.
        if (mark.length() > 0) {
            // Markers are stored without the "_". The marked and plain keys get separate DBEnum
            // objects over the same map, and each builds its own table.
            m_markers.add(mark);
            m_dbEnums.put(mark + "_" + name, new DBEnum(enums));
        }

        // The plain name entry is always written, so any later registration of the same name
        // replaces it. Only the marked key is checked for duplicates.
        m_dbEnums.put(name, new DBEnum(enums));
    }

    /**
     * @param name Name of the field in xml, eg. 'category-id'
     * @param type Row type code of the field in XML.
     */
    public static void addType(String name, int type) {
        synchronized (m_xmlTypes) {
            Integer typ = new Integer(type);
            // put runs before the conflict check, so on a conflict the new type has already
            // replaced the old one. Registering the same type again is allowed.
            Integer old = m_xmlTypes.put(name, typ);
            if (old != null && !old.equals(typ)) {
                throw new RuntimeException(
                    "Field " + name + " cannot be type " + Row.typeName(type) +
                    " and " + Row.typeName(old.intValue()));
            }
        }
    }


    /**
     * Names never passed to addType yield 5.
     */
    public static int xmlType(String name) {
        Integer type = m_xmlTypes.get(name);

        if (null == type)
            return 5;

        return type.intValue();
    }

    private static final Map<String,String> m_nameLookup = new ConcurrentHashMap<String,String>();

    /**
     * Convert a DB format name into a SOAP format name.
     * <p/>
     * This will convert the name to lower case and change any '_' characters
     * into '-'. Results are cached.
     * @param aName Name from the database, eg. "AIRSPEED_ASSET_ID".
     * @return Name formatted for SOAP eg. "airspeed-asset-id".
     */
    public static String dbToXml(String aName) {
        // Shares m_nameLookup with xmlToDb. Entries from the two directions are told apart only by
        // the case of the key.
        String dbName = aName.toUpperCase();
        String val = m_nameLookup.get(dbName);
        if (null == val) {
            synchronized (m_nameLookup) {
                val = m_nameLookup.get(dbName);
                if (null == val) {
                    val = dbName.toLowerCase().replaceAll("_", "-");
                    m_nameLookup.put(dbName, val);
                }
            }
        }
        return val;
    }

    /**
     * Convert a SOAP format name into a DB format name.
     * @param aName Name from the soap, eg. "airspeed-asset-id"
     * @return Name formatted for DB eg. "AIRSPEED_ASSET_ID".
     */
    public static String xmlToDb(String aName) {
        // The input is lower-cased first, so "Asset-Id" and "asset-id" share one cache entry.
        String xmlName = aName.toLowerCase();
        String val = m_nameLookup.get(xmlName);
        if (null == val) {
            synchronized (m_nameLookup) {
                val = m_nameLookup.get(xmlName);
                if (null == val) {
                    val = xmlName.toUpperCase().replaceAll("-", "_");
                    m_nameLookup.put(xmlName, val);
                }
            }
        }
        return val;
    }

    /**
     * Throws until some FieldEnum subclass has been constructed.
     */
    public static FieldEnum getFieldEnum() {
        if (m_fieldEnum == null) {
            throw new RuntimeException("No FieldEnum implementation");            
        } else {
            return m_fieldEnum;
        }
    }

}
