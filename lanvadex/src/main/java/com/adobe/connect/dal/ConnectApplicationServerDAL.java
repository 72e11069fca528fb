package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.AssetChannelTicket;
import com.lanvadex.breeze.model.Sco;

import java.util.Iterator;

/**
 * Reads and writes a meeting's media-service channel and its recordings.
 */
public class ConnectApplicationServerDAL {

    /** The pending action of a recording that waits for its media. */
    private static final String WEBRTC_RECORDING_PENDING = "webrtc-recording";

    /**
     * @return The channel-ticket row of the ticket.
     * @throws StatusException.NoData when the ticket is unknown.
     */
    public static Row getChannelTicket(Context ctx, String channelTicket) throws Exception {
        Statement st = ctx.prepareStatement("SELECT * FROM PPS_ASSET_CHANNEL_TICKETS WHERE CHANNEL_TICKET = ?");
        st.setString(1, channelTicket);
        return st.getRow();
    }

    /**
     * @throws StatusException.NoData when the ticket is unknown.
     */
    public static void setCasUrlForChannelTicket(Context ctx, String channelTicket, String casServerApiUrl, String casClientApiUrl) throws Exception {
        Statement st = ctx.prepareStatement("UPDATE PPS_ASSET_CHANNEL_TICKETS SET CAS_SERVER_API_URL = ?, CAS_CLIENT_API_URL = ? WHERE CHANNEL_TICKET = ?");
        st.setString(1, casServerApiUrl);
        st.setString(2, casClientApiUrl);
        st.setString(3, channelTicket);
        if (st.execute() == 0) {
            throw new StatusException.NoData();
        }
    }

    /**
     * @return The newest asset of the meeting that has a channel ticket.
     * @throws StatusException.NoData when it has none.
     */
    public static Id getLatestScoAssetId(Context ctx, Id scoId) throws Exception {
        Statement st = ctx.prepareStatement("SELECT MAX(ASSET_ID) AS ASSET_ID FROM PPS_ASSET_CHANNEL_TICKETS WHERE SCO_ID = ?");
        st.setId(1, scoId);
        Id assetId = st.getRow().getId(AssetChannelTicket.ASSET_ID);
        if (assetId == null) {
            throw new StatusException.NoData();
        }
        return assetId;
    }

    /**
     * @throws NumberFormatException when duration is not a whole number.
     */
    public static void updateRecordingDuration(Context ctx, Id scoId, String duration) throws Exception {
        updateSco(ctx, "UPDATE PPS_SCOS SET DURATION = ? WHERE SCO_ID = ?", scoId, Long.parseLong(duration));
    }

    /**
     * @throws NumberFormatException when byteCount is not a whole number.
     */
    public static void updateRecordingSize(Context ctx, Id scoId, String byteCount) throws Exception {
        updateSco(ctx, "UPDATE PPS_SCOS SET BYTE_COUNT = ? WHERE SCO_ID = ?", scoId, Long.parseLong(byteCount));
    }

    private static void updateSco(Context ctx, String sql, Id scoId, long value) throws Exception {
        Statement st = ctx.prepareStatement(sql);
        st.setLong(1, value);
        st.setId(2, scoId);
        if (st.execute() == 0) {
            throw new StatusException.NoData();
        }
    }

    /**
     * @throws StatusException.NoData when the recording has no pending action.
     */
    public static void clearWebRTCRecordingPendingStatus(Context ctx, Id scoId) throws Exception {
        Statement st = ctx.prepareStatement("DELETE FROM PPS_PENDING_ACTIONS WHERE SCO_ID = ? AND ACTION_TYPE = ?");
        st.setId(1, scoId);
        st.setString(2, WEBRTC_RECORDING_PENDING);
        if (st.execute() == 0) {
            throw new StatusException.NoData();
        }
    }

    /**
     * @return The media-service URLs of the newest asset of the meeting named by "sco-id" that has
     * them, or null when none has.
     */
    public static Row getWebRTCInfoRow(Context ctx, ActionRequest req) throws Exception {
        Statement st = ctx.prepareStatement("SELECT SCO_ID, ASSET_ID, CAS_SERVER_API_URL, CAS_CLIENT_API_URL FROM PPS_ASSET_CHANNEL_TICKETS"
            + " WHERE SCO_ID = ? AND CAS_CLIENT_API_URL IS NOT NULL ORDER BY ASSET_ID DESC");
        st.setId(1, req.getId(Sco.ID));
        Iterator<Row> rows = st.getRows().iterator();
        return rows.hasNext() ? rows.next() : null;
    }
}
