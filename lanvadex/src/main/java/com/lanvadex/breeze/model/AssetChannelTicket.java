package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

/**
 * The media-service channel of one version (asset) of a meeting: the ticket that the service
 * sends its events with, the URLs that it reported, and the comma-separated ids of the recordings
 * that it may make.
 */
public class AssetChannelTicket extends Info {

    private static final Fields fields = new Fields("PPS_ASSET_CHANNEL_TICKETS");

    public static final String ASSET_ID            = fields.primaryKey("asset-id");
    public static final String SCO_ID              = fields.addId("sco-id");
    public static final String CHANNEL_TICKET      = fields.addString("channel-ticket", 1, 64);
    public static final String CAS_SERVER_API_URL  = fields.addString("cas-server-api-url", 0, 1000);
    public static final String CAS_CLIENT_API_URL  = fields.addString("cas-client-api-url", 0, 1000);
    public static final String RECORDING_SCO_IDS   = fields.addString("recording-sco-ids", 0, 4000);

    @Override
    protected Fields getFields() { return(fields); }

    public AssetChannelTicket() { }
    public AssetChannelTicket(Row row) { super(row); }
}
