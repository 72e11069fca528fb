package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

/**
 * A content object, such as a meeting or a recording.
 */
public class Sco extends Info {

    private static final Fields fields = new Fields("PPS_SCOS");

    public static final String ID  = fields.primaryKey("sco-id");

    @Override
    protected Fields getFields() { return(fields); }

    public Sco() { }
    public Sco(Row row) { super(row); }
}
