/*
 * Describes a row of PPS_PRINCIPALS through one static field list that every instance shares, and
 * names three values for its type field.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

/**
 * A user or a group of an account.
 */
public class Principal extends Info {

    private static final Fields fields = new Fields("PPS_PRINCIPALS");

    public static final String ID          = fields.primaryKey("principal-id");
    public static final String ACCOUNT_ID  = fields.addId("account-id");
    public static final String LOGIN       = fields.addString("login", 1, 254);
    public static final String NAME        = fields.addString("name", 1, 254);
    public static final String TYPE        = fields.addString("type", 1, 32);

    /**
     * Values for TYPE; Report.checkReportAccess looks groups up by TYPE_GROUP.
     */
    public static final String TYPE_USER          = "user";
    public static final String TYPE_GROUP         = "group";
    public static final String TYPE_EXTERNAL_USER = "external-user";

    @Override
    protected Fields getFields() { return(fields); }

    public Principal() { }
    public Principal(Row row) { super(row); }
    /**
     * Sets only the key, so the instance names a principal without carrying its other fields.
     */
    public Principal(Id id) { set(ID, id); }
}
