package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

/**
 * A report query that a user saved under a name. The owner is a subkey, so a fetch, update or
 * delete with the owner set reaches only that owner's reports.
 */
public class ReportDescriptor extends Info {

    private static final Fields fields = new Fields("PPS_REPORT_DESCRIPTORS");

    public static final String ID         = fields.primaryKey("report-id");
    public static final String OWNER_ID   = fields.addSubkey("owner-id");
    public static final String NAME       = fields.addString("name", 1, 254);
    public static final String XML_QUERY  = fields.addString("xml-query", 1, 100000);

    @Override
    protected Fields getFields() { return(fields); }

    public ReportDescriptor(Row row) { super(row); }
}
