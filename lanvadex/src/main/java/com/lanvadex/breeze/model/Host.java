package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

/**
 * A server host of the cluster: the name (host:port) that the other hosts call it by, and the
 * ticket they send with those calls.
 */
public class Host extends Info {

    private static final Fields fields = new Fields("PPS_HOSTS");

    public static final String ID      = fields.primaryKey("host-id");
    public static final String NAME    = fields.addString("name", 1, 254);
    public static final String TICKET  = fields.addString("ticket", 1, 64);

    @Override
    protected Fields getFields() { return(fields); }

    public Host() { }
    public Host(Row row) { super(row); }
}
