package com.lanvadex.breeze.reporting.dw.reports;

import java.util.Arrays;
import java.util.List;

/**
 * The status of learners, read live from the principal, group membership and transcript tables
 * through the view PPS_LEARNER_STATUS. It has the columns of the training-status-report, whose
 * warehouse table is filled outside this program, so it can answer that report's queries.
 */
public class LearnerStatusReport extends Report {

	public static final String NAME = "learner-status-report";

	/** The managers whose training-status-report queries may be answered from this report. */
	public static final List<String> REPORT_MANAGERS = Arrays.asList("training-manager", "learner-manager");

	/** The columns of both reports. */
	public static final String[] COLUMNS = { "account_id", "principal_id", "login", "name", "group_id",
		"group_name", "sco_id", "status", "score", "date_created" };

	public LearnerStatusReport() {
		super(NAME, "PPS_LEARNER_STATUS", COLUMNS);
	}
}
