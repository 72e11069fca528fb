package com.lanvadex.breeze.reporting;

import com.adobe.connect.dal.ReportingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.model.CustomReport;
import com.lanvadex.breeze.model.ReportDescriptor;
import com.lanvadex.breeze.reporting.dw.query.QueryException;
import com.lanvadex.breeze.reporting.dw.query.ReportFilter;
import com.lanvadex.breeze.reporting.dw.query.ReportQuery;
import com.lanvadex.breeze.reporting.dw.query.ReportQueryFactory;
import com.lanvadex.breeze.reporting.dw.reports.LearnerStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.Report;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class ReportManager extends ActionDispatcher {
	
	/** Log these events */
    private static final Logger logger = LogManager.getLogger(ReportManager.class);

	private static class ReportConnectDWQuery extends ActionHandler {
		@Override
		public String getName() {
			return "report-dw-query";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 4L;
		}

		@Override
		public String getModuleId() {
			return "REPORTMANAGER";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
		    // The feature switch is checked before login, so a disabled feature denies every
		    // caller.
		    if (ConfigProperty.reportingFeatureDisabled.equals("true")) {
		    	throw new StatusException.NoAccess.Denied();
		    }
			if (!ctx.isLoggedIn()) {
				throw new StatusException.NoAccess.NoLogin();
			}
			
			// Get the XML query
			String xmlString = req.getString("xml-query");
			
			// Build query
			ReportQueryFactory factory = ReportQueryFactory.getInstance(ctx);
			ReportQuery reportQuery;
			try {
			    reportQuery = factory.constructQueryFromXMLString(xmlString);
			}
			catch (QueryException qe) {
				// Parse failures and null dereferences both surface as the same invalid-format
				// status on "xml-query".
				throw new StatusException.Invalid.Format("xml-query", 0);
			}
			catch (NullPointerException npe) {
			    // a NullPointerException here means the XML was malformed
                throw new StatusException.Invalid.Format("xml-query", 0);
			}
			// The substitution must happen before getReport below, so the access check, the SQL
			// and postProcess all use the substituted report.
			if (reportQuery.getReportName().equals("training-status-report") &&
					!ConfigProperty.useMaterializedReportingTables && 
			        LearnerStatusReport.REPORT_MANAGERS.contains(reportQuery.getReportManager())) {
				reportQuery.setReportName("learner-status-report");
				logger.info("report-dw-query, changed name to report=" + reportQuery.getReportName());
			}
			else {
				logger.info("report-dw-query, report=" + reportQuery.getReportName());
			}
			
			// check access
			Report report = factory.getReport(reportQuery.getReportName());
			// The access check runs before any SQL is built or run.
			report.checkReportAccess(ctx);
			
			// Get current account
			Id account = ctx.getAccount();
			
			// add filter for account ID
			ReportFilter accountFilter = new ReportFilter();
			// The caller's account filter is added after the XML is parsed, so results are limited
			// to the current account whatever the XML says. It must be added before
			// buildReportQueryStatement, which generates the SQL from the filters.
			accountFilter.setFilterField("account_id");
			accountFilter.setFilterType("=");
			accountFilter.setFilterValue(Long.toString(account.getDatabaseId()));
			reportQuery.addFilter(accountFilter);
			
			// Build sql
			try {
			    factory.buildReportQueryStatement(reportQuery);
			}
			catch (QueryException qe) {
				throw new StatusException.Invalid.Format("xml-query", 0);
			}
			catch (NullPointerException npe) {
                // a NullPointerException here means the query XML was invalid
                throw new StatusException.Invalid.Format("xml-query", 0);
			}
			
			// create prepared statement
			Statement ps = ctx.prepareStatement(reportQuery.getCommandText());
			
			// add parameters
			List<Object> parameters = reportQuery.getParameters();
			// JDBC parameters are 1-based and bound in the order getParameters returns them.
			int parameterIndex = 1;
			for (Object parameter : parameters) {
				ps.setObject(parameterIndex, parameter);
				parameterIndex++;
			}
			
			// execute query
			Rows rows = ps.getRows();
			// The row cap is 50 times dbMaxRows; for example, dbMaxRows 1000 allows 50,000 rows.
			rows.setMaxRows(ConfigProperty.dbMaxRows * 50);
			
			// Check merge and hide elements 
			if(!reportQuery.getMergeElements().isEmpty()) {
				rows = doMergeHide(ctx,reportQuery,rows);
			}
			
			//post process rows
			rows = report.postProcess(ctx, rows);
			resp.add("report-dw-query", "row", rows);
		}
	}
	
	/**
	 * Merges rows on the query's merge elements and removes hidden values, returning new rows when
	 * any merge runs. Hide values must be resolved before merging, because merged cells join items
	 * with ", ".
	 */
	private static Rows doMergeHide(Context ctx, ReportQuery query, Rows rows) throws Exception {
		List<String> mElements = query.getMergeElements();
		Map<String, Set<String>> hElements = query.getHideElements();
		Map<String, Set<String>> hideProcessed = new HashMap<String, Set<String>>();
		Map<String, Set<String>> lHElements = new HashMap<String, Set<String>>();
		
		// Prepare hElements to cater to localized strings
		Set<String> hKeys = hElements.keySet();
		Iterator<String> hKItr = hKeys.iterator();
		while(hKItr.hasNext()) {
			String hCol = hKItr.next();
			Set<String> lHVals = new HashSet<String>();
			lHElements.put(hCol, lHVals);
			Set<String> hVals = hElements.get(hCol);
			Iterator<String> hVItr = hVals.iterator();
			while(hVItr.hasNext()) {
				String hVal = hVItr.next();
				// Hide values are localized through the original DBRows so they compare against
				// the displayed text. This cast requires the query rows to be DBRows.
				lHVals.add(((DBRows)rows).localize(hVal));
			}
		}
		
		// Remove all the hidden values
		Rows mRows = rows; 
		
		Iterator<String> mItr = mElements.iterator();
		while(mItr.hasNext()) {
			String mElmnt = mItr.next();
			// To check whether the specified element will return data at all
			List<String> sElements = query.getSelectElements();
			// Merge names use hyphens and select names use underscores, so "group-name" is looked
			// up as "group_name".
			if(!sElements.contains(mElmnt.replaceAll("-", "_"))){
				// The specified element in merge does not form part of the returning data,
				// skip this specific element	
				continue;
			}
			
			Set<String> hideValues = new HashSet<String>();
			if(lHElements.keySet().contains(mElmnt)) {
				// The element in merge also has some values specified in 'hide'
				Set<String> hVals = lHElements.get(mElmnt);
				Iterator<String> hValsItr = hVals.iterator();
				while(hValsItr.hasNext()) {
					String hStr = hValsItr.next();
					// Group names that are part of the group filter are not hidden;
					// mark them as processed so they are left out of the later hide step
					if("group-name".equals(mElmnt) && isHideValueInGroupFilter(ctx, query, hStr)) {
						if(!hideProcessed.containsKey(mElmnt)) {
							hideProcessed.put(mElmnt, new HashSet<String>());
						}
						Set<String> hVls = hideProcessed.get(mElmnt);
						hVls.add(hStr);
						
						continue;
					}
					Set<String> hVls = hideProcessed.get(mElmnt);
					if(hVls == null) {
						hVls = new HashSet<String>();
						hideProcessed.put(mElmnt, hVls);
					}
					hVls.add(hStr);
					hideValues.add(hStr);
				}
				
			}
			// Each merge element is applied to the output of the previous merge.
			mRows = mergeHideRows(mRows, mElmnt, hideValues);
		}
		
		
		Map<String, Set<String>> hideElmntTBP = new HashMap<String, Set<String>>();

		Set<String> hKSet = lHElements.keySet();
		Iterator<String> hKSetItr = hKSet.iterator();
		while(hKSetItr.hasNext()) {
			String colToHide = hKSetItr.next();
			Set<String> hVals = lHElements.get(colToHide);
			// Values recorded as processed are taken out of the localized hide set, which is
			// modified in place.
			if(hideProcessed.get(colToHide) != null) {
				hVals.removeAll(hideProcessed.get(colToHide));
			}
			// Columns with no hide values left are not passed to hideValues.
			if(hVals.isEmpty()) {
				continue;
			}
			hideElmntTBP.put(colToHide, hVals);
		}
		
		if(hideElmntTBP.size() > 0) {
			hideValues(mRows, hideElmntTBP);
		}
		return mRows; 
	}
	
	private static void hideValues(Rows iRows, Map<String, Set<String>> hideElements) 
		throws Exception {
		Iterator<Row> rowItr = iRows.iterator();
		while(rowItr.hasNext()) {
			Row aRow = rowItr.next();
			Set<String> cols = hideElements.keySet();
			Iterator<String> colItr = cols.iterator();
			
			while(colItr.hasNext()) {
				String colName = colItr.next();
				removeHideValuesFromRow(aRow, colName, hideElements);
			}
		}
	}
	
	private static void removeHideValuesFromRow(Row aRow, String colName, Map<String, Set<String>> hideElements) 
		throws Exception {
		// Check if the value is there in the set of hide values for this column
		String colVal = aRow.getString(colName);
		Set<String> hValues = hideElements.get(colName);
		Iterator<String> hVItr = hValues.iterator();
		while(hVItr.hasNext()) {
			String hideValue = hVItr.next();
			// Blank hide values are skipped because an empty string is contained in every value.
			if(hideValue == null || hideValue.trim().isEmpty()) {
				continue;
			}
			if(colVal != null && colVal.contains(hideValue)) {
				if(hideValue.equals(colVal)) {
					// If the whole string has to be removed, we can directly set the empty string
					aRow.set(colName, "");	// Set empty value
					continue;
				}
				
				// The hideValue could be anywhere in between - middle or start or end
				// Try to avoid separators at the start and end of the string
				int hStart = colVal.indexOf(hideValue + ", ");
				
				if(hStart != -1) {
					// Cuts the value together with its trailing ", " separator, hence the extra 2
					// characters. For example, "A, B, C" with hide value "B" finds "B, " at index
					// 3 and gives "A, " + "C" = "A, C".
					colVal = colVal.substring(0, hStart) + colVal.substring(hStart + hideValue.length() + 2);	
				}
				// A second search removes any occurrence not followed by a separator, such as the
				// last item in the list. Matching is by substring, so a hide value contained in a
				// longer item also matches.
				hStart = colVal.indexOf(hideValue);
				if(hStart != -1) {
					colVal = colVal.substring(0, hStart) + colVal.substring(hStart + hideValue.length());
				}
				aRow.set(colName, StringUtils.removeEnd(colVal.trim(), ","));	// Re-set updated value, without a separator left at the end
			}
		}
	}
	
	private static boolean isHideValueInGroupFilter(Context ctx, ReportQuery query, String hideValue) 
		throws Exception {
		List<ReportFilter> fltrList = query.getFilters();
		Iterator<ReportFilter> fltrItr = fltrList.iterator();
		while(fltrItr.hasNext()) {
			ReportFilter rpFltr = fltrItr.next();
			// Only filters on group_id with type "in" are considered. Their value is resolved to
			// group names with one query per filter, and names must match exactly.
			if("group_id".equals(rpFltr.getFilterField()) && "in".equals(rpFltr.getFilterType())) {
				Rows gNames = ReportingDAL.getGroupNamesByIds(ctx, rpFltr.getFilterValue());
				Iterator<Row> gNItr = gNames.iterator();
				while(gNItr.hasNext()) {
					Row gRow = gNItr.next();
					String gName = gRow.getString("group-name");
					if(hideValue.equals(gName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * @param inputRows - Input rows
	 * @param columnToMerge - Name of the column to merge
	 * @param hideValues - Values to remove from the merged column
	 * @return the merged rows.
	 */
	private static Rows mergeHideRows(Rows inputRows, String columnToMerge, Set<String> hideValues) throws Exception {
		List<Row> result =  new ArrayList<Row>();
		
		Iterator<Row> iItr = inputRows.iterator();
		while(iItr.hasNext()) {
			Row aRow = iItr.next();
			String mergeElementValue = aRow.getString(columnToMerge);
			
			// TODO: Take care of hidden elements - For merge to apply correctly
			// Check if element for merge-hide is empty, then the row cannot 
			// be merged and hence can be put directly in the result
			if(mergeElementValue == null || mergeElementValue.isEmpty()) {
				result.add(aRow);
			} 
			else { // Proceed with merge, could have some values set
			
				// If there are also some hidden values, we can directly remove them.
				
				if(hideValues != null && !hideValues.isEmpty()) {
					Map<String, Set<String>> hideElements = new HashMap<String, Set<String>>();
					hideElements.put(columnToMerge, hideValues);
					removeHideValuesFromRow(aRow, columnToMerge, hideElements);
				}
				
				// Each row is compared against every result row so far, so the cost grows with the
				// square of the row count.
				result = mergeRow(result, aRow, columnToMerge);
			
			}
		}
		
		Rows rRows = Rows.getRows(result);
		// Maintain previous setting
		rRows.setMaxRows(ConfigProperty.dbMaxRows * 50);
		return rRows;
	}
	
	/**
	 * Merges a row to an existing list of rows.
	 * @param inputRows - Input rows
	 * @param mergeRow - Row which needs to be merged into input result set
	 * @param columnToMerge - Name of the column to merge
	 * @return - Returns modified input rows.
	 */
	private static List<Row> mergeRow(List<Row> inputRows, Row mergeRow, String columnToMerge) 
		throws Exception {
		boolean differencesFound = false;
	
		Iterator<Row> iItr = inputRows.iterator();
		while(iItr.hasNext()) {
			// Reset for each candidate, so only the comparison with the current row decides the
			// outcome.
			differencesFound = false;
			
			Row iRow = iItr.next();
			
			// Compare rows
			if(iRow.columns().length != mergeRow.columns().length) {
				continue;
			}
			if(iRow.values().length != mergeRow.values().length) {
				continue;
			}
			
			Map<String, String> iMap = iRow.getResultMap();
			Map<String, String> mMap = mergeRow.getResultMap();
			Set<String> iKeys = iMap.keySet();
			Set<String> mKeys = mMap.keySet();
			
			// Rows merge only when they have the same column set and agree on every column except
			// the merge column. For example, {user=A, group=X} and {user=A, group=Y} become one
			// row {user=A, group="X, Y"}.
			if(iKeys.containsAll(mKeys) && mKeys.containsAll(iKeys)) {
				iMap.remove(columnToMerge);
				mMap.remove(columnToMerge);
				if(!iMap.equals(mMap)) {
					differencesFound = true;
				}
			} else {
				differencesFound = true;
			}			
			if(!differencesFound) {
				// The new value is appended only if it is non-blank and not yet one of the items of
				// the combined string built so far. Otherwise the incoming row is absorbed without
				// changing anything.
				if(!(", " + StringUtils.defaultString(iRow.getString(columnToMerge)) + ", ").contains(", " + mergeRow.getString(columnToMerge) + ", ") &&
						!mergeRow.getString(columnToMerge).trim().equals("")) {
					//set the columnToMerge
					//If the string is not empty add ", " separator followed by the merged string.
					String combinedValue = StringUtils.trimToEmpty(iRow.getString(columnToMerge));
					if(!combinedValue.equals("")) {
						combinedValue += ", ";
					}
					combinedValue += mergeRow.getString(columnToMerge);
					iRow.set(columnToMerge, combinedValue);
				}
				// Stops at the first matching result row. The incoming row is therefore never
				// added separately, even when its value was not appended.
				return inputRows;
			} 
		}
		// No result row matched, so this row starts a new group. Result order follows the first
		// occurrence of each group.
		inputRows.add(mergeRow);
		return inputRows;
	}
	
	private static class UpdateReportDescriptor extends ActionHandler {
	    public String getName()     { return "report-dw-update";      }
	    public int getUpdate()      { return 0; }
	    public long getAccess()     { return 4L;    }
	    public String getModuleId() { return "REPORTMANAGER"; }
	    public void execute(Context ctx, ActionRequest req,
	                        ActionResponse resp) throws Exception {
	    	Id user = ctx.getUser();
	    	// The owner is always the current user, overriding any owner given in the request.
	    	req.set(ReportDescriptor.OWNER_ID, user);
	        ReportDescriptor report = new ReportDescriptor(req);
	        ctx.update(report);
	    }
	}

	private static class ReportInfo extends ActionHandler {
		@Override
		public String getName() {
			return "report-dw-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 4L;
		}

		@Override
		public String getModuleId() {
			return "REPORTMANAGER";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id user = ctx.getUser();
			req.set(ReportDescriptor.OWNER_ID, user);
			ReportDescriptor report = new ReportDescriptor(req);
			Row reportInfo = ctx.fetch(report);
			resp.add("report", reportInfo);
		}
	}
	
	private static class ReportDelete extends ActionHandler {
		@Override
		public String getName() {
			return "report-dw-delete";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 4L;
		}

		@Override
		public String getModuleId() {
			return "REPORTMANAGER";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id user = ctx.getUser();
			req.set(ReportDescriptor.OWNER_ID, user);
			// The report is found by the caller's id and the report name, so only the caller's own
			// reports are resolved.
			Id reportId = ReportingDAL.getReportId(ctx, req.getId(ReportDescriptor.OWNER_ID), 
													req.getString(ReportDescriptor.NAME));
			req.set(ReportDescriptor.ID, reportId);
			ReportDescriptor report = new ReportDescriptor(req);
			ctx.delete(report);
		}
	}

	private static class ReportList extends ActionHandler {
		@Override
		public String getName() {
			return "report-dw-list";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 4L;
		}

		@Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id user = ctx.getUser();
			req.set(ReportDescriptor.OWNER_ID, user);
			resp.add("report-dw-list", "report", ReportingDAL.getReportList(ctx, user));
		}
	}
	
	private static class GetCustomReportsList extends ActionHandler {
		@Override
		public String getName() {
			return "get-custom-reports-list";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "REPORTMANAGER";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
		    StringBuilder cmdTextBuilder = new StringBuilder();
		    cmdTextBuilder.append("SELECT cr.custom_report_id, cr.custom_report_name ");
		    cmdTextBuilder.append("FROM pps_custom_reports cr ");
		    cmdTextBuilder.append(" JOIN pps_account_custom_reports acr ON acr.custom_report_id = cr.custom_report_id ");
		    // Only custom reports linked to the caller's account are listed.
		    cmdTextBuilder.append(" WHERE acr.account_id = ? ");
		    Statement ps = ctx.prepareStatement(cmdTextBuilder.toString());
		    ps.setId(1, ctx.getAccount());
		    resp.add("custom-reports", ps.getRows());
		}
	}

	private static class GetCustomReportParameters extends ActionHandler {
		@Override
		public String getName() {
			return "get-custom-report-parameters";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "REPORTMANAGER";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
		    Long reportId = req.getLong(CustomReport.ID);
		    StringBuilder cmdTextBuilder = new StringBuilder();
		    cmdTextBuilder.append("SELECT cr.custom_report_definition ");
            cmdTextBuilder.append("FROM pps_custom_reports cr ");
            cmdTextBuilder.append(" JOIN pps_account_custom_reports acr ON acr.custom_report_id = cr.custom_report_id ");
            // Joining on the account limits the lookup to reports linked to the caller's account.
            cmdTextBuilder.append(" WHERE acr.account_id = ? AND cr.custom_report_id = ?");
            Statement ps = ctx.prepareStatement(cmdTextBuilder.toString());
            ps.setId(1, ctx.getAccount());
            ps.setLong(2, reportId);
            Row reportRow = ps.getRow();
            // The stored definition is already text, so the parser reads its characters, whatever
            // encoding its XML declaration names.
            Reader reader = new StringReader(reportRow.getString(CustomReport.DEFINITION));
            Document paramsDoc = SAXParserFactory.getSAXBuilder().build(reader);
            Element parameters = paramsDoc.getRootElement().getChild("parameters");
            resp.add(parameters);
		}
	}


	private static class ExecuteCustomReport extends ActionHandler {

		@Override
		public String getName() {
			return "execute-custom-report";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "REPORTMANAGER";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
		    Long reportId = req.getLong(CustomReport.ID);
		    String CSV = "csv";
		    String XML = "xml";
		    // The format defaults to "csv" when absent. The value is trimmed and lower-cased
		    // before comparison.
		    String outputFormat = req.contains("format") ? req.getString("format").trim().toLowerCase() : CSV;
		    String parametersString = req.contains("parameters") ? req.getString("parameters") : "";
		    // An absent or empty "parameters" gives none, and the account id is then bound at
		    // index 1. "a,b" gives two parameters, and the account id is then bound at index 3.
		    String[] parameters = parametersString.isEmpty() ? new String[0] : parametersString.split(",");

		    StringBuilder cmdDefTextBuilder = new StringBuilder();
		    cmdDefTextBuilder.append("SELECT cr.custom_report_name, cr.custom_report_definition ");
		    cmdDefTextBuilder.append("FROM pps_custom_reports cr ");
		    cmdDefTextBuilder.append(" JOIN pps_account_custom_reports acr ON acr.custom_report_id = cr.custom_report_id ");
		    cmdDefTextBuilder.append(" WHERE acr.account_id = ? AND cr.custom_report_id = ?");
		    Statement ps = ctx.prepareStatement(cmdDefTextBuilder.toString());
		    ps.setId(1, ctx.getAccount());
		    ps.setLong(2, reportId);
		    Row reportRow = ps.getRow();
		    String reportName = reportRow.getString(CustomReport.NAME);

		    Reader reader = new StringReader(reportRow.getString(CustomReport.DEFINITION));
		    Document sqlDoc = SAXParserFactory.getSAXBuilder().build(reader);
		    Element sqlElement = sqlDoc.getRootElement().getChild("sql");
		    String select = sqlElement.getChild("select").getText().trim();
		    String orderBy = sqlElement.getChild("order_by").getText().trim();

		    StringBuilder cmdTextBuilder = new StringBuilder();
		    // The stored select is wrapped as a derived table, so the account filter applies to
		    // its output. The select must expose an account_id column. Its own placeholders are
		    // bound before the account placeholder.
		    cmdTextBuilder.append("SELECT * FROM (");
		    cmdTextBuilder.append(select);
		    cmdTextBuilder.append(") t WHERE account_id=? ");
			cmdTextBuilder.append(StringUtils.isEmpty(orderBy) ? "" : "ORDER BY " + orderBy);

			Statement dataStatement = ctx.prepareStatement(cmdTextBuilder.toString());
			for (int i = 1; i <= parameters.length; i++) {
				dataStatement.setString(i, parameters[i - 1]);
			}
			dataStatement.setId(parameters.length + 1, ctx.getAccount());
			Rows dataRows = dataStatement.getRows();
			// Only for "xml" are the report name and rows added to the response.
			if (outputFormat.equals(XML)) {
			    resp.add(new Element("report_name").setText(reportName));
			    resp.add("report", "rows", dataRows);
            }
		}
	}

    static {
        // Each handler is instantiated once, when the class loads.
        new ReportConnectDWQuery();
        new UpdateReportDescriptor();
        new ReportInfo();
        new ReportDelete();
        new ReportList();
        new GetCustomReportsList();
        new GetCustomReportParameters();
        new ExecuteCustomReport();
    }
}
