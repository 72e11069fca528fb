package com.lanvadex.breeze.reporting.dw.query;

/**
 * One condition of a report query: a column, a type ("=" or "in") and a value. The value of an
 * "in" filter lists its values separated by commas.
 */
public class ReportFilter {

	private String m_field;
	private String m_type;
	private String m_value;

	public String getFilterField() {
		return m_field;
	}

	public void setFilterField(String field) {
		m_field = field;
	}

	public String getFilterType() {
		return m_type;
	}

	public void setFilterType(String type) {
		m_type = type;
	}

	public String getFilterValue() {
		return m_value;
	}

	public void setFilterValue(String value) {
		m_value = value;
	}
}
