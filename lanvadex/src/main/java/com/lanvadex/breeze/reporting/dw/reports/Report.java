package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Principal;

import java.util.Arrays;
import java.util.List;

/**
 * A report that queries select from: a table or view, and the columns of it that a query may
 * name. Every source has an account_id column, which the caller's account filter uses.
 */
public class Report {

	/** Members of the account's group of this name may run reports. */
	public static final String ALLOWED_GROUP = "Administrators";

	private final String m_name;
	private final String m_source;
	private final List<String> m_columns;

	public Report(String name, String source, String... columns) {
		m_name = name;
		m_source = source;
		m_columns = Arrays.asList(columns);
	}

	public String getName() {
		return m_name;
	}

	/**
	 * @return The table or view that the report selects from.
	 */
	public String getSource() {
		return m_source;
	}

	/**
	 * @return The columns that a query may select or filter on, in lower case.
	 */
	public List<String> getColumns() {
		return m_columns;
	}

	/**
	 * @throws StatusException.NoAccess.Denied unless the user belongs to the account's allowed group.
	 */
	public void checkReportAccess(Context ctx) throws Exception {
		Statement st = ctx.prepareStatement("SELECT g.PRINCIPAL_ID FROM PPS_GROUP_MEMBERS m"
			+ " JOIN PPS_PRINCIPALS g ON g.PRINCIPAL_ID = m.GROUP_ID"
			+ " WHERE m.PRINCIPAL_ID = ? AND g.ACCOUNT_ID = ? AND g.TYPE = ? AND g.NAME = ?");
		st.setId(1, ctx.getUser());
		st.setId(2, ctx.getAccount());
		st.setString(3, Principal.TYPE_GROUP);
		st.setString(4, ALLOWED_GROUP);
		if (st.getRows().size() == 0) {
			throw new StatusException.NoAccess.Denied();
		}
	}

	/**
	 * @return The rows to answer; these are the rows given.
	 */
	public Rows postProcess(Context ctx, Rows rows) throws Exception {
		return rows;
	}
}
