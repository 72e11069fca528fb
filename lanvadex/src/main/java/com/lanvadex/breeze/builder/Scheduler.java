package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;
import com.lanvadex.breeze.model.Host;

/**
 * Knows the server hosts of the cluster.
 */
public class Scheduler {

    /**
     * @param field A field of Host, such as Host.NAME.
     * @return The field's value for the host.
     * @throws com.lanvadex.airspeed.StatusException.NoData when the host is unknown.
     */
    public static String getHostInfo(String hostId, String field) throws Exception {
        Context ctx = new Context("host-info");
        try {
            return ctx.fetch(Host.class, Long.valueOf(hostId)).getString(field);
        } finally {
            ctx.close();
        }
    }
}
