/*
 * Tests the reporting actions end to end through the API server, against rows inserted straight
 * into the shared in-memory database. Account 4401 holds an administrator, user r4-u1 in groups
 * G1, G2 and G3 with three transcripts, and r4-out, who is in no group. Account 4402 holds r4-b in
 * its own G1, so any result containing r4-b crosses accounts. Sessions for the administrator and
 * r4-out are started directly, and every call passes one of them.
 */
package com.lanvadex.breeze.reporting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.TestServer;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ReportManagerTest {

    /**
     * Both markers are substrings of the status or error element, so they match whatever follows.
     */
    static final String DENIED = "code=\"no-access\" subcode=\"denied\"";
    static final String BAD_XML = "<invalid field=\"xml-query\" type=\"format\"";
    static String admin, outsider;

    @BeforeAll
    static void data() throws Exception {
        TestServer.start();
        Context ctx = new Context("t");
        // The third transcript repeats r4-u1's SCO 44041 with status 'P', while the other two
        // leave STATUS unset. r4-custom binds one login parameter to its ?, and r4-all takes no
        // parameters.
        String[] sql = {
            "INSERT INTO PPS_PRINCIPALS VALUES (44010, 4401, 'r4-admin', 'A', 'user'), (44011, 4401, null, 'Administrators', 'group'),"
                + " (44012, 4401, null, 'G1', 'group'), (44013, 4401, null, 'G2', 'group'), (44014, 4401, null, 'G3', 'group'),"
                + " (44015, 4401, 'r4-u1', 'U', 'user'), (44016, 4401, 'r4-out', 'O', 'user'),"
                + " (44020, 4402, 'r4-b', 'B', 'user'), (44021, 4402, null, 'G1', 'group')",
            "INSERT INTO PPS_GROUP_MEMBERS VALUES (44011, 44010), (44012, 44015), (44013, 44015), (44014, 44015), (44021, 44020)",
            "INSERT INTO PPS_TRANSCRIPTS (TRANSCRIPT_ID, PRINCIPAL_ID, SCO_ID) VALUES (44040, 44015, 44041), (44042, 44015, 44043)",
            "INSERT INTO PPS_TRANSCRIPTS (TRANSCRIPT_ID, PRINCIPAL_ID, SCO_ID, STATUS) VALUES (44044, 44015, 44041, 'P')",
            "INSERT INTO PPS_CUSTOM_REPORTS VALUES (44030, 'r4-custom', '<r><parameters><p name=\"login\"/></parameters>"
                + "<sql><select>SELECT account_id, login FROM pps_principals WHERE login = ?</select><order_by>login</order_by></sql></r>')",
            "INSERT INTO PPS_CUSTOM_REPORTS VALUES (44031, 'r4-all', '<r><sql><select>SELECT account_id, login FROM pps_principals"
                + "</select><order_by></order_by></sql></r>')",
            "INSERT INTO PPS_ACCOUNT_CUSTOM_REPORTS VALUES (4401, 44030), (4401, 44031)" };
        for (String s : sql) {
            ctx.prepareStatement(s).execute();
        }
        ctx.close();
        // Sessions are opened without logging in.
        admin = new Context("t").startSession(new Id(44010), new Id(4401));
        outsider = new Context("t").startSession(new Id(44016), new Id(4401));
    }

    static String call(String session, String action, String... params) throws Exception {
        StringBuilder q = new StringBuilder("action=" + action + "&session=" + session);
        // params holds name/value pairs. Values are URL-encoded but names are not, and an odd
        // count throws ArrayIndexOutOfBoundsException at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return TestServer.call(q.toString());
    }

    static String query(String session, String name, String body) throws Exception {
        // Every query selects login and group_name. The result, merge and hide all name that
        // column group-name.
        return call(session, "report-dw-query", "xml-query", "<report-query name=\"" + name + "\" manager=\"training-manager\">"
            + "<select>login</select><select>group_name</select>" + body + "</report-query>");
    }

    @Test
    void queryMergesHidesAndKeepsToAccountAndAllowedUsers() throws Exception {
        String merge = "<merge>group-name</merge><hide field=\"group-name\">G2</hide>";
        String r = query(admin, "learner-status-report", "<filter field=\"group_id\" type=\"in\">44012, 44013, 44021</filter>" + merge);
        // r4-u1 is the only account-4401 member of these groups, so its G1 and G2 merge into one
        // row, and splitting on <row> gives 2 parts.
        assertTrue(r.contains("<group-name>G1, G2</group-name>") && r.split("<row>").length == 2, r);
        // Group 44021 belongs to account 4402, so its member must not appear.
        assertFalse(r.contains("r4-b"), r);
        r = query(admin, "learner-status-report", merge);
        // Without a filter, r4-out comes back with an empty group-name, and r4-u1's groups merge
        // without the hidden G2.
        assertTrue(r.replaceAll("\\s", "").contains("r4-out</login><group-name/>") && r.contains("<group-name>G1, G3</group-name>"), r);
        r = query(admin, "learner-status-report", "<select>sco_id</select><filter field=\"login\" type=\"=\">r4-u1</filter>" + merge);
        // Splitting gives 3 parts, meaning two merged rows, which matches r4-u1's two distinct
        // SCOs.
        assertTrue(r.split("<group-name>G1, G3</group-name>").length == 3, r);
        // a hidden column that some rows leave empty
        r = query(admin, "learner-status-report", "<select>status</select>" + merge + "<hide field=\"status\">passed</hide>");
        assertTrue(r.contains("<group-name>G1, G3</group-name>"), r);
        // a row without a status merges with the same row that has one
        r = query(admin, "learner-status-report", "<select>status</select><filter field=\"login\" type=\"=\">r4-u1</filter><merge>status</merge>");
        // Splitting gives 4 parts, meaning three rows show user-passed, the form in which the
        // stored status 'P' comes back.
        assertTrue(r.split("<status>user-passed</status>").length == 4, r);
        r = query(admin, "training-status-report", "<filter field=\"login\" type=\"=\">r4-u1</filter>" + merge);
        assertTrue(r.contains("<group-name>G1, G3</group-name>"), r);
        r = call(admin, "report-dw-query", "xml-query", "<report-query name=\"training-status-report\"><select>login</select></report-query>");
        // Without the manager attribute, no row is returned.
        assertFalse(r.contains("<row>"), r);
        assertTrue(query(outsider, "learner-status-report", "").contains(DENIED));
        // A truncated query is reported as an invalid xml-query.
        assertTrue(query(admin, "learner-status-report", "<filter").contains(BAD_XML));
        // The static flag is restored in finally, so later tests in the same JVM see reporting
        // enabled.
        ConfigProperty.reportingFeatureDisabled = "true";
        try {
            assertTrue(query(admin, "learner-status-report", "").contains(DENIED));
        } finally {
            ConfigProperty.reportingFeatureDisabled = "false";
        }
    }

    @Test
    void savedReportsAreTheOwnersOnly() throws Exception {
        assertTrue(call(admin, "report-dw-update", "name", "r4-saved", "xml-query", "<q/>").contains("\"ok\""));
        String list = call(admin, "report-dw-list");
        assertTrue(list.contains("<name>r4-saved</name>"), list);
        // Picks the report-id element that comes right before r4-saved's name. (?s) lets the
        // pattern span the list's line breaks.
        String id = list.replaceAll("(?s).*<report-id>(\\d+)</report-id>\\s*<name>r4-saved.*", "$1");
        // The stored query comes back escaped as text.
        assertTrue(call(admin, "report-dw-info", "report-id", id).contains("<xml-query>&lt;q/&gt;</xml-query>"));
        assertFalse(call(outsider, "report-dw-list").contains("r4-saved"));
        // For another user of the same account, the saved report does not exist, in both info and
        // delete.
        assertTrue(call(outsider, "report-dw-info", "report-id", id).contains("no-data"));
        assertTrue(call(outsider, "report-dw-delete", "name", "r4-saved").contains("no-data"));
        assertTrue(call(admin, "report-dw-delete", "name", "r4-saved").contains("\"ok\""));
        assertFalse(call(admin, "report-dw-list").contains("r4-saved"));
    }

    @Test
    void customReportsListParametersAndRun() throws Exception {
        assertTrue(call(admin, "get-custom-reports-list").contains("<custom-report-name>r4-custom</custom-report-name>"));
        assertTrue(call(admin, "get-custom-report-parameters", "custom-report-id", "44030").contains("<p name=\"login\" />"));
        // The single parameter value r4-u1 fills the report's login = ?.
        String r = call(admin, "execute-custom-report", "custom-report-id", "44030", "format", "xml", "parameters", "r4-u1");
        assertTrue(r.contains("<report_name>r4-custom</report_name>") && r.contains("<login>r4-u1</login>"), r);
        // Without format=xml, the answer contains no login element.
        assertFalse(call(admin, "execute-custom-report", "custom-report-id", "44030", "parameters", "r4-u1").contains("<login>"));
        r = call(admin, "execute-custom-report", "custom-report-id", "44031", "format", "xml");
        // r4-all selects every principal, yet r4-b from account 4402 must not appear.
        assertTrue(r.contains("<login>r4-u1</login>") && !r.contains("r4-b"), r);
    }

    @Test
    void badQueriesAreInvalid() throws Exception {
        // Selecting or filtering on password, a like filter, and a hide without a field are each
        // rejected as an invalid xml-query.
        String[] bodies = { "<select>password</select>", "<filter field=\"password\" type=\"=\">x</filter>",
            "<filter field=\"login\" type=\"like\">x</filter>", "<hide>G1</hide>" };
        for (String body : bodies) {
            assertTrue(query(admin, "learner-status-report", body).contains(BAD_XML), body);
        }
        assertTrue(query(admin, "no-such-report", "").contains(BAD_XML));
        // A query whose root element is not report-query is rejected as well.
        assertTrue(call(admin, "report-dw-query", "xml-query", "<select/>").contains(BAD_XML));
    }
}
