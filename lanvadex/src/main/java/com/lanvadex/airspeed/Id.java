package com.lanvadex.airspeed;

/**
 * The database id of an object, such as a principal, an account or an asset.
 */
public class Id {

    private final long m_id;

    public Id(long id) {
        m_id = id;
    }

    /**
     * @param id Decimal text of the id.
     * @throws NumberFormatException when the text is not a number.
     */
    public static Id valueOf(String id) {
        return new Id(Long.parseLong(id.trim()));
    }

    public long getDatabaseId() {
        return m_id;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Id) && ((Id) o).m_id == m_id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_id);
    }

    @Override
    public String toString() {
        return Long.toString(m_id);
    }
}
