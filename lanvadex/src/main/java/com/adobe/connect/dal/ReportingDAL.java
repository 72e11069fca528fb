package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ReportDescriptor;

import java.util.Collections;

/**
 * Reads the groups that report filters name and the reports that users saved.
 */
public class ReportingDAL {

    /**
     * @param ids Group ids separated by commas, such as "12,15".
     * @return One row per group found, with "group-name".
     */
    public static Rows getGroupNamesByIds(Context ctx, String ids) throws Exception {
        String[] values = ids.split(",");
        Statement st = ctx.prepareStatement("SELECT NAME AS GROUP_NAME FROM PPS_PRINCIPALS WHERE TYPE = ? AND PRINCIPAL_ID IN ("
            + String.join(", ", Collections.nCopies(values.length, "?")) + ")");
        st.setString(1, Principal.TYPE_GROUP);
        for (int i = 0; i < values.length; i++) {
            st.setString(i + 2, values[i].trim());
        }
        return st.getRows();
    }

    /**
     * @return The id of the owner's report of that name.
     * @throws com.lanvadex.airspeed.StatusException.NoData when there is none.
     */
    public static Id getReportId(Context ctx, Id ownerId, String name) throws Exception {
        Statement st = ctx.prepareStatement("SELECT REPORT_ID FROM PPS_REPORT_DESCRIPTORS WHERE OWNER_ID = ? AND NAME = ?");
        st.setId(1, ownerId);
        st.setString(2, name);
        return st.getRow().getId(ReportDescriptor.ID);
    }

    /**
     * @return The user's saved reports, by name, with "report-id" and "name".
     */
    public static Rows getReportList(Context ctx, Id userId) throws Exception {
        Statement st = ctx.prepareStatement("SELECT REPORT_ID, NAME FROM PPS_REPORT_DESCRIPTORS WHERE OWNER_ID = ? ORDER BY NAME");
        st.setId(1, userId);
        return st.getRows();
    }
}
