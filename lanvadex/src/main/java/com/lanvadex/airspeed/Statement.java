/*
 * Wraps a JDBC PreparedStatement. Callers bind parameters through the set methods, then run
 * getRows, getRow or execute, and the owner calls close when done. setObject turns Id values into
 * their database id and plain Dates into Timestamps before binding.
 */
package com.lanvadex.airspeed;

import com.lanvadex.airspeed.db.DBRows;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;

/**
 * A prepared statement whose results come back as rows with XML-form names.
 */
public class Statement {

    private final String m_sql;
    private final PreparedStatement m_ps;

    Statement(String sql, PreparedStatement ps) {
        m_sql = sql;
        m_ps = ps;
    }

    public void setObject(int index, Object value) throws SQLException {
        if (value instanceof Id) {
            m_ps.setLong(index, ((Id) value).getDatabaseId());
        } else if (value instanceof Date && !(value instanceof Timestamp)) {
            // The conversion keeps the milliseconds, so the time of day is bound along with the
            // date. A value that is already a Timestamp falls through to the last branch
            // unchanged.
            m_ps.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        } else if (value == null) {
            m_ps.setNull(index, Types.NULL);
        } else {
            m_ps.setObject(index, value);
        }
    }

    public void setId(int index, Id id) throws SQLException {
        setObject(index, id);
    }

    public void setLong(int index, Long value) throws SQLException {
        setObject(index, value);
    }

    /**
     * Unlike setLong and setId, this goes straight to the driver and skips the Id, Date and null
     * mapping of setObject.
     */
    public void setString(int index, String value) throws SQLException {
        m_ps.setString(index, value);
    }

    public Rows getRows() throws Exception {
        try (ResultSet rs = m_ps.executeQuery()) {
            // DBRows reads every row in its constructor, so the rows outlive the ResultSet that
            // this try closes.
            return new DBRows(m_sql, rs);
        }
    }

    /**
     * @return The first row.
     * @throws StatusException.NoData when there is none.
     */
    public Row getRow() throws Exception {
        // Each call runs the query again and keeps only the first row.
        Iterator<Row> rows = getRows().iterator();
        if (!rows.hasNext()) {
            throw new StatusException.NoData();
        }
        return rows.next();
    }

    /**
     * Runs an insert, update or delete.
     * @return The number of rows changed.
     */
    public int execute() throws SQLException {
        return m_ps.executeUpdate();
    }

    void close() throws SQLException {
        m_ps.close();
    }
}
