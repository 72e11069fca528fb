package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;

/**
 * Reads which server hosts run a meeting.
 */
public class CommServerDAL {

    /**
     * @return A row whose "primary-host-id" is the host that runs the meeting, null when none is
     * known.
     */
    public static Row getHostIds(Context ctx, Id scoId) throws Exception {
        Statement st = ctx.prepareStatement("SELECT MAX(PRIMARY_HOST_ID) AS PRIMARY_HOST_ID FROM PPS_MEETING_HOSTS WHERE SCO_ID = ?");
        st.setId(1, scoId);
        return st.getRow();
    }
}
