package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.AclField;

/**
 * Reads the ACL fields (named settings) of an object.
 */
public class ACLDAL {

    /**
     * @return One row per ACL field of id, with "name" and "value".
     */
    public static Rows getFields(Context ctx, Id id) throws Exception {
        Statement st = ctx.prepareStatement("SELECT FIELD_ID AS NAME, VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? ORDER BY FIELD_ID");
        st.setId(1, id);
        return st.getRows();
    }

    /**
     * @return The value of the field, or null when absent.
     */
    public static String getAclFieldValue(Context ctx, Id id, String name) throws Exception {
        try {
            return getAclFieldValueById(ctx, id, name).getString(AclField.VALUE);
        } catch (StatusException.NoData e) {
            return null;
        }
    }

    /**
     * @return The row of the field.
     * @throws StatusException.NoData when absent.
     */
    public static Row getAclFieldValueById(Context ctx, Id id, String field) throws Exception {
        AclField af = new AclField();
        af.set(AclField.ID, id);
        af.set(AclField.FIELD_ID, field);
        return ctx.fetch(af);
    }
}
