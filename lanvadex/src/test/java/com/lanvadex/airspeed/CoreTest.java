/*
 * Starts a test server once for the class and checks two things against it. The first is how the
 * action API answers bad input, a missing login and a good call, using two probe handlers
 * registered by construction. The second is how a Context creates a transcript, fills in its
 * defaults, updates it and reads it back.
 */
package com.lanvadex.airspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.breeze.model.Transcript;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CoreTest {

    /** Reads asset-id without a login. */
    static class Probe extends ActionHandler {
        public String getName() { return "test-probe"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 0; }
        public String getModuleId() { return "TEST"; }
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row row = new Row();
            // req.getId turns a missing asset-id into a missing answer and a non-numeric one such
            // as x1 into a format answer, as the first test checks.
            row.set("asset-id", req.getId("asset-id"));
            resp.add("probe", row);
        }
    }

    static class ClosedProbe extends Probe {
        public String getName() { return "test-closed"; }
        /**
         * Same probe with an access of 4, which without a session is refused with no-login.
         */
        public long getAccess() { return 4; }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        new Probe();
        new ClosedProbe();
    }

    @Test
    void apiAnswersStatusesAndKeepsServing() throws Exception {
        assertTrue(TestServer.call("action=no-such-action").contains("<invalid field=\"action\" type=\"not-allowed\""));
        assertTrue(TestServer.call("action=test-probe").contains("<invalid field=\"asset-id\" type=\"missing\""));
        assertTrue(TestServer.call("action=test-probe&asset-id=x1").contains("<invalid field=\"asset-id\" type=\"format\""));
        // asset-id=1 is valid here, so the only thing refused is the missing login.
        assertTrue(TestServer.call("action=test-closed&asset-id=1").contains("<status code=\"no-access\" subcode=\"no-login\""));
        String ok = TestServer.call("action=test-probe&asset-id=7");
        assertTrue(ok.contains("<status code=\"ok\"") && ok.contains("<asset-id>7</asset-id>"), ok);
    }

    @Test
    void transcriptIsCreatedWithDefaultsAndUpdatedInPlace() throws Exception {
        Context ctx = new Context("test");
        try {
            Transcript t = new Transcript();
            t.set(Transcript.ASSET_ID, new Id(11));
            t.set(Transcript.PRINCIPAL_ID, new Id(12));
            // t has no ID, so the update inserts and sets the new key on t, which the fetch below
            // uses.
            ctx.update(t);
            Row row = ctx.fetch(Transcript.class, t.getLong(Transcript.ID));
            assertEquals(12, row.getString(Transcript.TICKET).length());
            assertEquals("not-attempted", row.getString(Transcript.STATUS));
            assertEquals(0L, row.getLong(Transcript.SCORE));
            assertEquals(0L, row.getLong(Transcript.BYTES_UP));

            // Holds only the key and the two changed fields; the asserts below show that the
            // ticket and creation date survive.
            Transcript change = new Transcript(t.getId(Transcript.ID));
            change.set(Transcript.STATUS, Transcript.STATUS_PASSED);
            change.set(Transcript.SCORE, 90L);
            ctx.update(change);
            Row after = ctx.fetch(change);
            assertEquals("user-passed", after.getString(Transcript.STATUS));
            assertEquals(90L, after.getLong(Transcript.SCORE));
            assertEquals(row.getString(Transcript.TICKET), after.getString(Transcript.TICKET));
            assertEquals(row.getString(Transcript.DATE_CREATED), after.getString(Transcript.DATE_CREATED));

            Statement st = ctx.prepareStatement("SELECT ASSET_ID, STATUS FROM PPS_TRANSCRIPTS WHERE TRANSCRIPT_ID = ?");
            st.setId(1, t.getId(Transcript.ID));
            Row read = st.getRow();
            // Raw SQL rows are named by their columns in lower case with hyphens, and an id reads
            // back as text.
            assertEquals("11", read.getString("asset-id"));
            // A key that matches no row makes fetch throw NoData rather than return null.
            assertThrows(StatusException.NoData.class, () -> ctx.fetch(Transcript.class, -1L));
        } finally {
            // Closed in finally so the context is released even when an assert fails.
            ctx.close();
        }
    }
}
