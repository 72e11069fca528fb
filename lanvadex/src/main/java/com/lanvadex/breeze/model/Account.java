/*
 * Describes the account table for the Info layer. A shared Fields object names the table and
 * registers the key and two string columns, and getFields hands it to Info.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

/**
 * A customer account: its principals, settings and content.
 */
public class Account extends Info {

    private static final Fields fields = new Fields("PPS_ACCOUNTS");

    public static final String ID           = fields.primaryKey("account-id");
    public static final String NAME         = fields.addString("name", 1, 254);
    public static final String DOMAIN_NAME  = fields.addString("domain-name", 1, 254);

    @Override
    protected Fields getFields() { return(fields); }

    public Account() { }
    public Account(Id id) { set(ID, id); }
    /**
     * The Context is not used; the row alone fills the fields.
     */
    public Account(Context ctx, Row row) { super(row); }
}
