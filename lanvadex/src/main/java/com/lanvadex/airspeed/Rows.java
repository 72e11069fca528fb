/*
 * Holds query results in a list that getRows copies from the caller's list, so later changes to
 * that list do not reach it. setMaxRows trims the list to a prefix.
 */
package com.lanvadex.airspeed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of rows.
 */
public class Rows implements Iterable<Row> {

    protected List<Row> m_rows;

    protected Rows(List<Row> rows) {
        m_rows = rows;
    }

    public static Rows getRows(List<Row> rows) {
        return new Rows(new ArrayList<Row>(rows));
    }

    /**
     * Keeps at most max rows.
     */
    public void setMaxRows(int max) {
        if (m_rows.size() > max) {
            // The prefix is copied because subList is only a view of the old list.
            m_rows = new ArrayList<Row>(m_rows.subList(0, max));
        }
    }

    public int size() {
        return m_rows.size();
    }

    public Iterator<Row> iterator() {
        return m_rows.iterator();
    }
}
