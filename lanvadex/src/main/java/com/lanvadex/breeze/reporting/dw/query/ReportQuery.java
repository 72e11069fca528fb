package com.lanvadex.breeze.reporting.dw.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A report query as read from its XML, and, once built, its SQL text and parameters.
 */
public class ReportQuery {

	private String m_reportName;
	private String m_reportManager;
	private final List<String> m_selectElements = new ArrayList<String>();
	private final List<ReportFilter> m_filters = new ArrayList<ReportFilter>();
	private final List<String> m_mergeElements = new ArrayList<String>();
	private final Map<String, Set<String>> m_hideElements = new LinkedHashMap<String, Set<String>>();
	private String m_commandText;
	private final List<Object> m_parameters = new ArrayList<Object>();

	public String getReportName() {
		return m_reportName;
	}

	public void setReportName(String reportName) {
		m_reportName = reportName;
	}

	/**
	 * @return The manager attribute of the query, or null when it has none.
	 */
	public String getReportManager() {
		return m_reportManager;
	}

	void setReportManager(String reportManager) {
		m_reportManager = reportManager;
	}

	/**
	 * @return The selected columns, in the report's column form ("group_name").
	 */
	public List<String> getSelectElements() {
		return m_selectElements;
	}

	public List<ReportFilter> getFilters() {
		return m_filters;
	}

	public void addFilter(ReportFilter filter) {
		m_filters.add(filter);
	}

	/**
	 * @return The row names to merge on, in row form ("group-name").
	 */
	public List<String> getMergeElements() {
		return m_mergeElements;
	}

	/**
	 * @return Row name -> values to remove from that row value.
	 */
	public Map<String, Set<String>> getHideElements() {
		return m_hideElements;
	}

	public String getCommandText() {
		return m_commandText;
	}

	void setCommandText(String commandText) {
		m_commandText = commandText;
	}

	/**
	 * @return The values of the command text's parameters, in order.
	 */
	public List<Object> getParameters() {
		return m_parameters;
	}
}
