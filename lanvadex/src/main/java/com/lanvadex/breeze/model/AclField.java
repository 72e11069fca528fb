package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

/**
 * One named setting of an object (a principal, an account, a sco). Its key is the object's id
 * and the field id together.
 */
public class AclField extends Info {

    private static final Fields fields = new Fields("PPS_ACL_FIELDS");

    public static final String ID        = fields.addId("acl-id");
    public static final String FIELD_ID  = fields.addSubkey("field-id");
    public static final String VALUE     = fields.addString("value", 0, 4000);

    @Override
    protected Fields getFields() { return(fields); }

    public AclField() { }
    public AclField(Row row) { super(row); }
}
