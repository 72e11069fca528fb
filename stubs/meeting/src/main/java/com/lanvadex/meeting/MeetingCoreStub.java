// Stand-in for the meeting server core: registers, without login, the actions that the media-event
// handler (process-cas-event) dispatches to the meeting, and logs one line per event with its
// parameters.
package com.lanvadex.meeting;

import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeetingCoreStub {

    private static final Logger logger = LogManager.getLogger(MeetingCoreStub.class);

    // ActionHandler registers by getName() in its constructor, so each name is a constant.
    static {
        new Event() { public String getName() { return "cas-client-api-url-received"; } };
        new Event() { public String getName() { return "cas-recording-started"; } };
        new Event() { public String getName() { return "process-cas-sip-event"; } };
        new Event() { public String getName() { return "process-cas-recording-event"; } };
    }

    private abstract static class Event extends ActionHandler {

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 0;
        }

        @Override
        public String getModuleId() {
            return "MEETING";
        }

        @Override
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) {
            logger.info("meeting core received {}: {}", getName(), req.toQueryString());
        }
    }
}
