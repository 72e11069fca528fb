/*
 * Holds one unit of work: a JDBC connection opened on first use, every statement prepared through
 * it, the moment the work began, and the user and account of the caller's session. Sessions live
 * in a static map shared by all contexts, so startSession in one request lets setSession in a
 * later request find the same user and account. fetch, update and delete build SQL from an Info's
 * Fields. They turn XML names into column names through Dictionary and enum names into stored
 * codes. close releases the statements and then the connection, and the context opens a new
 * connection if it is used again.
 */
package com.lanvadex.airspeed;

import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SecureHashUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One unit of work: its own database connection, the caller's session and the time it began.
 */
public class Context {

    private static final Logger logger = LogManager.getLogger(Context.class);

    /** Session id -> { user id, account id }. */
    private static final Map<String, Id[]> m_sessions = new ConcurrentHashMap<String, Id[]>();

    private final String m_name;
    private final Date m_date = new Date();
    /**
     * Every statement made by prepareStatement is kept here so that close can release it; the list
     * only grows until close clears it.
     */
    private final List<Statement> m_statements = new ArrayList<Statement>();
    /**
     * Null until getConnection first runs and null again after close, so using the context after
     * close opens a fresh connection.
     */
    private Connection m_conn;
    private String m_session;
    private Id m_user;
    private Id m_account;

    public Context(String name) {
        m_name = name;
    }

    private Connection getConnection() throws Exception {
        if (m_conn == null) {
            m_conn = DriverManager.getConnection(ConfigProperty.dbUrl, ConfigProperty.dbUser, ConfigProperty.dbPassword);
        }
        return m_conn;
    }

    /**
     * Releases the statements and the connection.
     */
    public void close() {
        try {
            for (Statement st : m_statements) {
                st.close();
            }
            m_statements.clear();
            if (m_conn != null) {
                m_conn.close();
                m_conn = null;
            }
        } catch (Exception e) {
            // Failures are logged and not thrown, so close can run from a finally block without
            // hiding the original exception.
            logger.warn("{}: error closing context", m_name, e);
        }
    }

    public void dispatch(String action, ActionRequest req, ActionResponse resp) throws Exception {
        ActionDispatcher.dispatch(this, action, req, resp);
    }

    /**
     * Logs this context in and keeps the session for later requests.
     * @return The session id.
     */
    public String startSession(Id user, Id account) {
        // The random id is both kept on this context and stored in the shared map, so this context
        // is logged in at once and later contexts can join via setSession.
        m_session = SecureHashUtil.getRandomString(24);
        m_user = user;
        m_account = account;
        m_sessions.put(m_session, new Id[] { user, account });
        return m_session;
    }

    /**
     * Takes the user and account of a known session. An unknown id leaves the context logged out.
     */
    public void setSession(String session) {
        // A null or unknown id changes nothing, so a context that was already logged in stays
        // logged in as before.
        Id[] ids = (session == null) ? null : m_sessions.get(session);
        if (ids != null) {
            m_session = session;
            m_user = ids[0];
            m_account = ids[1];
        }
    }

    public String getSession() {
        return m_session;
    }

    public boolean isLoggedIn() {
        return m_user != null;
    }

    public Id getUser() {
        return m_user;
    }

    public Id getAccount() {
        return m_account;
    }

    /**
     * Changes only this context; the account stored for the session in the shared map stays as it
     * was.
     */
    public void setAccount(Id account) {
        m_account = account;
    }

    /**
     * Fixed when the context is created, so every use within one unit of work, such as
     * date-created on insert, measures from the same moment.
     */
    public Date getDate() {
        return m_date;
    }

    /**
     * Preparing opens the connection on first use, and the statement is remembered so that close
     * releases it.
     */
    public Statement prepareStatement(String sql) throws Exception {
        Statement st = new Statement(sql, getConnection().prepareStatement(sql));
        m_statements.add(st);
        return st;
    }

    /**
     * @return The stored row of info, found by its key.
     * @throws StatusException.NoData when there is none.
     */
    public Row fetch(Info info) throws Exception {
        Info.Fields f = info.getFields();
        List<String> keys = getKeys(info);
        // With keys asset-id and a set subkey, this builds "SELECT * FROM T WHERE <asset col>=?
        // AND <subkey col>=?", and setValues then binds the values from index 1 in the same order.
        Statement st = prepareStatement("SELECT * FROM " + f.m_table + " WHERE " + join(keys, " AND ", "=?"));
        setValues(st, 1, info, keys);
        return st.getRow();
    }

    public Row fetch(Class<? extends Info> type, Long id) throws Exception {
        // The type needs an accessible no-argument constructor. Only the primary key is set, so
        // unset subkeys do not narrow the lookup.
        Info info = type.getDeclaredConstructor().newInstance();
        info.set(info.getFields().m_key, new Id(id));
        return fetch(info);
    }

    /**
     * Validates info, then inserts it with a new id when its primary key is unset, else updates
     * the fields that are set. An info keyed by its id fields together is inserted or updated.
     */
    public void update(Info info) throws Exception {
        List<StatusException> es = new ArrayList<StatusException>();
        info.validate(this, es);
        if (!es.isEmpty()) {
            // Validation collects every problem, but only the first is thrown, and nothing has
            // been written at that point.
            throw es.get(0);
        }
        Info.Fields f = info.getFields();
        // Inserts happen only for a table with a primary key when that key is absent or null. A
        // table without a primary key always goes to the MERGE branch.
        boolean insert = f.m_key != null && info.isNull(f.m_key);
        if (insert) {
            // The new id comes from the PPS_ID_SEQ sequence and is stored into info, so the caller
            // can read it after update returns. date-created is filled with the context's start
            // time only if it is still unset.
            Row seq = prepareStatement("SELECT NEXT VALUE FOR PPS_ID_SEQ AS NEW_ID").getRow();
            info.set(f.m_key, seq.getId("new-id"));
            if (f.m_created != null && info.isNull(f.m_created)) {
                info.set(f.m_created, getDate());
            }
        }
        // Columns follow the declared Fields order and include only names the info contains, even
        // with a null value; a declared field that was never set is left out.
        List<String> columns = new ArrayList<String>();
        for (String name : f.fields.keySet()) {
            if (info.contains(name)) {
                columns.add(name);
            }
        }
        if (f.m_key == null || insert) {
            // Without a primary key the row is merged on its id fields, as in "MERGE INTO T (A, B,
            // C) KEY (A, B) VALUES (?, ?, ?)", so a row with the same ids is updated and otherwise
            // added.
            String merge = (f.m_key == null) ? " KEY (" + join(f.m_ids, ", ", "") + ")" : "";
            Statement st = prepareStatement(((f.m_key == null) ? "MERGE" : "INSERT") + " INTO " + f.m_table
                + " (" + join(columns, ", ", "") + ")" + merge
                + " VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")");
            setValues(st, 1, info, columns);
            st.execute();
        } else {
            List<String> keys = getKeys(info);
            columns.removeAll(keys);
            // Key columns move to the WHERE clause. With nothing else to set, update returns
            // without touching the database and does not check that the row exists.
            if (columns.isEmpty()) {
                return;
            }
            Statement st = prepareStatement("UPDATE " + f.m_table + " SET " + join(columns, ", ", "=?")
                + " WHERE " + join(keys, " AND ", "=?"));
            // SET values are bound from index 1, and the inner call returns the next free index
            // for the keys; with two set columns and one key, the key binds at index 3.
            setValues(st, setValues(st, 1, info, columns), info, keys);
            if (st.execute() == 0) {
                throw new StatusException.NoData();
            }
        }
    }

    /**
     * @throws StatusException.NoData when nothing was deleted.
     */
    public void delete(Info info) throws Exception {
        Info.Fields f = info.getFields();
        List<String> keys = getKeys(info);
        // Matches by the same keys as fetch, so an unset subkey widens the delete to every row
        // with that primary key.
        Statement st = prepareStatement("DELETE FROM " + f.m_table + " WHERE " + join(keys, " AND ", "=?"));
        setValues(st, 1, info, keys);
        if (st.execute() == 0) {
            throw new StatusException.NoData();
        }
    }

    /**
     * The primary key and the subkeys that are set, or, for an info without a primary key, its id
     * fields that are set.
     */
    private static List<String> getKeys(Info info) throws StatusException {
        Info.Fields f = info.getFields();
        List<String> keys = new ArrayList<String>();
        if (f.m_key != null) {
            // Called only for its check: get throws Invalid.Missing when the primary key was never
            // set, although a stored null passes.
            info.get(f.m_key);
            keys.add(f.m_key);
        }
        // Subkeys are also in m_ids, because addSubkey adds to both lists, so an info without a
        // primary key matches on them as well.
        for (String name : (f.m_key != null) ? f.m_subkeys : f.m_ids) {
            if (!info.isNull(name)) {
                keys.add(name);
            }
        }
        return keys;
    }

    private static int setValues(Statement st, int index, Info info, List<String> names) throws Exception {
        Info.Fields f = info.getFields();
        for (String name : names) {
            Object value = info.get(name);
            // Each name must be declared in info's Fields, because its Field is looked up here.
            Info.Enum e = f.fields.get(name).m_enum;
            // An enum field is written as the code for its name; a value that is not a known name
            // is written unchanged.
            st.setObject(index++, (e == null) ? value : e.toCode(value));
        }
        return index;
    }

    private static String join(List<String> names, String separator, String suffix) {
        StringBuilder s = new StringBuilder();
        for (String name : names) {
            if (s.length() > 0) {
                s.append(separator);
            }
            // Each XML name is turned into its column name through Dictionary, with the suffix
            // after each; for keys a and b with " AND " and "=?", this gives "<a col>=? AND <b
            // col>=?".
            s.append(Dictionary.xmlToDb(name)).append(suffix);
        }
        return s.toString();
    }
}
