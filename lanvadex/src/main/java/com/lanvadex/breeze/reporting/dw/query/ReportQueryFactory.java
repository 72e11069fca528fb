package com.lanvadex.breeze.reporting.dw.query;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.reporting.dw.reports.LearnerStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.Report;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Reads report queries from XML and builds their SQL.
 * <p>
 * The XML of a query:
 * <pre>
 * &lt;report-query name="learner-status-report" manager="training-manager"&gt;
 *     &lt;select&gt;login&lt;/select&gt;                          a column of the report, once per column
 *     &lt;select&gt;group_name&lt;/select&gt;
 *     &lt;filter field="group_id" type="in"&gt;12,15&lt;/filter&gt;  type "=" or "in" (values separated by commas)
 *     &lt;merge&gt;group-name&lt;/merge&gt;                        rows that differ only in this value become one
 *     &lt;hide field="group-name"&gt;Staff&lt;/hide&gt;              a value to remove from that row value
 * &lt;/report-query&gt;
 * </pre>
 * name names one of the reports below. manager is optional: for one of
 * LearnerStatusReport.REPORT_MANAGERS, a training-status-report is answered from the live
 * learner-status-report unless useMaterializedReportingTables is set. Selects and filters name
 * columns (group_name); merge and hide name row values (group-name). The filters, and the
 * caller's account filter that report-dw-query adds, are joined by AND.
 */
public class ReportQueryFactory {

	private static final Map<String, Report> m_reports = new LinkedHashMap<String, Report>();

	static {
		add(new LearnerStatusReport());
		// Filled outside this program, from the data warehouse.
		add(new Report("training-status-report", "PPS_DW_TRAINING_STATUS", LearnerStatusReport.COLUMNS));
	}

	private static final ReportQueryFactory m_instance = new ReportQueryFactory();

	private static void add(Report report) {
		m_reports.put(report.getName(), report);
	}

	/**
	 * @return The factory; it keeps nothing of the context.
	 */
	public static ReportQueryFactory getInstance(Context ctx) {
		return m_instance;
	}

	/**
	 * @throws QueryException when the XML is malformed or names no known report.
	 */
	public ReportQuery constructQueryFromXMLString(String xml) throws QueryException {
		Document doc;
		try {
			doc = SAXParserFactory.getSAXBuilder().build(new StringReader(xml));
		}
		catch (Exception e) {
			throw new QueryException("malformed report query", e);
		}
		Element root = doc.getRootElement();
		if (!"report-query".equals(root.getName())) {
			throw new QueryException("not a report-query: " + root.getName());
		}
		ReportQuery query = new ReportQuery();
		query.setReportName(getReport(root.getAttributeValue("name")).getName());
		query.setReportManager(root.getAttributeValue("manager"));
		for (Object o : root.getChildren("select")) {
			query.getSelectElements().add(((Element) o).getTextTrim());
		}
		for (Object o : root.getChildren("filter")) {
			Element e = (Element) o;
			ReportFilter filter = new ReportFilter();
			filter.setFilterField(e.getAttributeValue("field"));
			filter.setFilterType(e.getAttributeValue("type"));
			filter.setFilterValue(e.getTextTrim());
			query.addFilter(filter);
		}
		for (Object o : root.getChildren("merge")) {
			query.getMergeElements().add(((Element) o).getTextTrim());
		}
		for (Object o : root.getChildren("hide")) {
			Element e = (Element) o;
			String field = e.getAttributeValue("field");
			if (field == null) {
				throw new QueryException("hide without field");
			}
			if (!query.getHideElements().containsKey(field)) {
				query.getHideElements().put(field, new LinkedHashSet<String>());
			}
			query.getHideElements().get(field).add(e.getTextTrim());
		}
		return query;
	}

	/**
	 * @throws QueryException when there is no report of that name.
	 */
	public Report getReport(String name) throws QueryException {
		Report report = m_reports.get(name);
		if (report == null) {
			throw new QueryException("unknown report: " + name);
		}
		return report;
	}

	/**
	 * Sets the query's command text, SELECT DISTINCT &lt;selects&gt; FROM &lt;source&gt; WHERE
	 * &lt;filters&gt;, and its parameters, one per filter value. DISTINCT, because the learner-status
	 * view has a row per group and transcript, and a merge joins each row it is handed.
	 * @throws QueryException for a column that is not the report's, or an unknown filter type.
	 */
	public void buildReportQueryStatement(ReportQuery query) throws QueryException {
		Report report = getReport(query.getReportName());
		if (query.getSelectElements().isEmpty()) {
			throw new QueryException("nothing selected");
		}
		for (String column : query.getSelectElements()) {
			checkColumn(report, column);
		}
		List<String> conditions = new ArrayList<String>();
		List<Object> parameters = query.getParameters();
		parameters.clear();
		for (ReportFilter filter : query.getFilters()) {
			checkColumn(report, filter.getFilterField());
			if ("=".equals(filter.getFilterType())) {
				conditions.add(filter.getFilterField() + " = ?");
				parameters.add(filter.getFilterValue());
			}
			else if ("in".equals(filter.getFilterType())) {
				String[] values = filter.getFilterValue().split(",");
				conditions.add(filter.getFilterField() + " IN (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")");
				for (String value : values) {
					parameters.add(value.trim());
				}
			}
			else {
				throw new QueryException("unknown filter type: " + filter.getFilterType());
			}
		}
		query.setCommandText("SELECT DISTINCT " + String.join(", ", query.getSelectElements()) + " FROM " + report.getSource()
			+ (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions)));
	}

	private static void checkColumn(Report report, String column) throws QueryException {
		if (!report.getColumns().contains(column)) {
			throw new QueryException("not a column of " + report.getName() + ": " + column);
		}
	}
}
