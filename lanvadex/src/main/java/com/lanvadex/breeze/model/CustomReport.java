package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;

/**
 * A report of stored SQL that an account may run. Its definition is an XML document with a
 * "parameters" element and an "sql" element holding "select" and "order_by".
 */
public class CustomReport extends Info {

    private static final Fields fields = new Fields("PPS_CUSTOM_REPORTS");

    public static final String ID          = fields.primaryKey("custom-report-id");
    public static final String NAME        = fields.addString("custom-report-name", 1, 254);
    public static final String DEFINITION  = fields.addString("custom-report-definition", 1, 100000);

    @Override
    protected Fields getFields() { return(fields); }
}
