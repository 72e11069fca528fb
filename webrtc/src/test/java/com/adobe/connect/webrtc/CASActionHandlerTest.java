/*
 * Drives the process-cas-event action against the test database. Each test builds a meeting and
 * its channel-ticket assets with SQL, sends an event, then checks rows, files or the calls
 * captured in seen. A local HTTP server acts as the second host and as the download source. The
 * shared ctx, port and sco carry state between helpers, and sco always refers to the meeting most
 * recently made by meeting(). Successful events go through TestServer, while failing ones are
 * dispatched directly so the cause's message can be read.
 */
package com.adobe.connect.webrtc;

import static org.junit.jupiter.api.Assertions.*;

import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.*;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.FieldName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CASActionHandlerTest {

    static final byte[] REC = "media".getBytes();
    /** What the meeting actions and the other host received. */
    static final List<String> seen = new CopyOnWriteArrayList<String>();
    static Context ctx = new Context("test");
    static int port;
    /**
     * Set by meeting(); ticket() and webrtcInfo() use whatever meeting was created last.
     */
    static long sco;

    /** Takes the place of a meeting stand-in action. */
    abstract static class Spy extends ActionHandler {
        public int getUpdate() { return 0; }
        public long getAccess() { return 0; }
        public String getModuleId() { return "TEST"; }
        /**
         * Records the action name and its query string, so tests can check both what was called
         * and with which parameters.
         */
        protected void execute(Context c, ActionRequest req, ActionResponse resp) { seen.add(getName() + " " + req.toQueryString()); }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Each instance is discarded at once, so only what the ActionHandler constructor does with
        // it remains; the four names are the ones the tests look for in seen.
        new Spy() { public String getName() { return "cas-client-api-url-received"; } };
        new Spy() { public String getName() { return "cas-recording-started"; } };
        new Spy() { public String getName() { return "process-cas-sip-event"; } };
        new Spy() { public String getName() { return "process-cas-recording-event"; } };
        // Port 0 takes any free port. Paths with no context, such as /none, get the server's
        // default 404, which one test relies on.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/xml", x -> {
            seen.add("forwarded " + new String(x.getRequestBody().readAllBytes()));
            reply(x, "<results><status code=\"ok\"/></results>".getBytes());
        });
        http.createContext("/rec", x -> reply(x, REC));
        http.start();
        port = http.getAddress().getPort();
        // Host 2 points at the local server with ticket t2, so a meeting on host 2 is forwarded
        // there and carries host-ticket=t2.
        st("MERGE INTO PPS_HOSTS KEY (HOST_ID) VALUES (2, ?, 't2')", "127.0.0.1:" + port).execute();
        ConfigProperty.contentRoot = Files.createTempDirectory("content").toString();
    }

    static void reply(HttpExchange x, byte[] body) throws IOException {
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    static Statement st(String sql, Object... values) throws Exception {
        Statement st = ctx.prepareStatement(sql);
        // JDBC parameters are 1-based, hence i + 1.
        for (int i = 0; i < values.length; i++) {
            st.setObject(i + 1, values[i]);
        }
        return st;
    }

    static long id() throws Exception {
        return st("SELECT NEXT VALUE FOR PPS_ID_SEQ AS N").getRow().getLong("n");
    }

    /** A new meeting run by host; returns the ticket of its one asset. */
    static String meeting(int host, String recordingScoIds) throws Exception {
        sco = id();
        st("INSERT INTO PPS_MEETING_HOSTS VALUES (?, ?)", sco, host).execute();
        return ticket(recordingScoIds);
    }

    /** A newer asset of the meeting; returns its ticket. */
    static String ticket(String recordingScoIds) throws Exception {
        // For example, asset 42 yields channel ticket t42 and the prefix
        // "channelTicket=t42&eventId=", to which callers append the event name and its parameters.
        long asset = id();
        st("INSERT INTO PPS_ASSET_CHANNEL_TICKETS (ASSET_ID, SCO_ID, CHANNEL_TICKET, RECORDING_SCO_IDS) VALUES (?, ?, ?, ?)",
            asset, sco, "t" + asset, recordingScoIds).execute();
        return "channelTicket=t" + asset + "&eventId=";
    }

    static String ok(String query) throws Exception {
        String xml = TestServer.call("action=process-cas-event&" + query);
        assertTrue(xml.contains("<status code=\"ok\""), xml);
        return xml;
    }

    /** Runs the event in this JVM; returns the message of the failure's cause. */
    static String error(String query) {
        Map<String, String> params = new HashMap<String, String>();
        // Values are not URL-decoded, and every pair must contain '='. That holds for each query
        // the tests pass here.
        for (String pair : query.split("&")) {
            params.put(pair.split("=")[0], pair.split("=")[1]);
        }
        return assertThrows(StatusException.InternalError.class,
            () -> ctx.dispatch("process-cas-event", new ActionRequest(params, ctx), new ActionResponse())).getCause().getMessage();
    }

    static String webrtcInfo() throws Exception {
        String session = new Context("t").startSession(new Id(1), new Id(1));
        return TestServer.call("action=webrtc-info&session=" + session + "&sco-id=" + sco);
    }

    @Test
    void clusterSelectedStoresUrlsThatWebrtcInfoAnswers() throws Exception {
        ok(meeting(1, null) + "meetingClusterSelected&casServerApiUrl=http://s&casClientApiUrl=http://c");
        assertTrue(seen.contains("cas-client-api-url-received sco-id=" + sco + "&casClientApiUrl=http%3A%2F%2Fc"), seen.toString());
        String info = webrtcInfo();
        assertTrue(info.contains("<cas-server-api-url>http://s<") && info.contains("<cas-client-api-url>http://c<"), info);
        meeting(1, null);
        info = webrtcInfo();
        // The second meeting has no stored URLs, so the call succeeds without any webrtc-info
        // element.
        assertTrue(info.contains("code=\"ok\"") && !info.contains("webrtc-info"), info);
    }

    @Test
    void eventForAnotherHostIsForwardedOnceOnly() throws Exception {
        String t = meeting(2, null) + "meetingClusterSelected&casServerApiUrl=s&casClientApiUrl=c";
        ok(t);
        String forwarded = seen.get(seen.size() - 1);
        // The forwarded body names host 1 as its origin, so the receiving host can tell that the
        // event was already routed.
        assertTrue(forwarded.startsWith("forwarded ") && forwarded.contains("reRoutedFrom=1")
            && forwarded.contains("action=process-cas-event") && forwarded.contains("host-ticket=t2"), forwarded);
        assertFalse(webrtcInfo().contains("<webrtc-info"));
        assertTrue(error(t + "&reRoutedFrom=3").contains("already been routed from 3"));
        // The re-routed event fails before any forwarding, so the last entry in seen is still the
        // first forward.
        assertEquals(forwarded, seen.get(seen.size() - 1));
    }

    @Test
    void recordingStartedChecksAssetAndRecordingIdThenStoresFlags() throws Exception {
        long rec = id();
        String old = meeting(1, "12,," + rec);
        // The event is sent on the newer asset t. The id list contains an empty entry, and rec /
        // 10 is never in it.
        String t = ticket("12,," + rec) + "cmsRecordingStarted&cmsRecordingStartTime=2024-05-01T10:00:00.250Z&isCASDeliveredRecording=TRUE&recordingScoId=";
        assertTrue(error(old + "cmsRecordingStarted&recordingScoId=" + rec).contains("wrong asset Id"));
        assertTrue(error(t + rec / 10).contains("valid ids: 12,," + rec));
        ok(t + rec);
        assertEquals("true", ACLDAL.getAclFieldValue(ctx, new Id(rec), FieldName.AF_USE_WEBRTC_AUDIO_VIDEO));
        assertTrue(CASActionHandler.isCASDeliveredSco(ctx, new Id(rec)));
        // The start time reaches the meeting action as epoch milliseconds: 2024-05-01T10:00:00Z is
        // 1714557600 seconds, plus 250 ms.
        assertTrue(seen.contains("cas-recording-started sco-id=" + sco + "&recordingStartTime=1714557600250"), seen.toString());
    }

    @Test
    void deliveredRecordingReadyStoresDurationAndSize() throws Exception {
        long rec = id();
        String t = meeting(1, "" + rec) + "cmsRecordingReady&recordingScoId=" + rec + "&duration=60&byteCount=";
        // Marking rec as CAS-delivered makes the handler take byteCount as given instead of
        // downloading, and a downloadUrl is then refused.
        st("INSERT INTO PPS_ACL_FIELDS VALUES (?, ?, 'true')", rec, FieldName.AF_CAS_DELIVERED_RECORDING).execute();
        st("INSERT INTO PPS_SCOS (SCO_ID) VALUES (?)", rec).execute();
        st("INSERT INTO PPS_PENDING_ACTIONS VALUES (?, 'webrtc-recording')", rec).execute();
        assertTrue(error(t + "9&downloadUrl=x").contains("not-allowed downloadUrl"));
        assertTrue(error(t + "x").contains("format byte_count"));
        ok(t + "1234");
        // The pending count of 0 shows the webrtc-recording action was cleared along with the
        // stored values.
        assertEquals("{duration=60, byte-count=1234, pending=0}", st("SELECT DURATION, BYTE_COUNT, (SELECT COUNT(*) FROM"
            + " PPS_PENDING_ACTIONS WHERE SCO_ID = ?) AS PENDING FROM PPS_SCOS WHERE SCO_ID = ?", rec, rec).getRow().toString());
    }

    @Test
    void recordingReadyDownloadsAndChecksDigest() throws Exception {
        long rec = id();
        String t = meeting(1, "" + rec) + "cmsRecordingReady&recordingScoId=" + rec + "&duration=60&byteCount=0&recordingJobId=j"
            + "&downloadUrl=http://127.0.0.1:" + port + "/rec&base64Sha256Digest=";
        st("INSERT INTO PPS_SCOS (SCO_ID) VALUES (?)", rec).execute();
        st("INSERT INTO PPS_PENDING_ACTIONS VALUES (?, 'webrtc-recording')", rec).execute();
        // Base64 can contain '+', '/' and '=', so the digest is URL-encoded before going through
        // TestServer.
        String digest = URLEncoder.encode(TextUtil.base64encode(MessageDigest.getInstance("SHA-256").digest(REC)), StandardCharsets.UTF_8);
        assertTrue(error(t + "AAAA").contains("expected AAAA"));
        String pending = "SELECT COUNT(*) AS N FROM PPS_PENDING_ACTIONS WHERE SCO_ID = ?";
        // A wrong digest must leave the pending action in place.
        assertEquals(1, st(pending, rec).getRow().getLong("n"));
        assertTrue(error(t.replace("/rec", "/none") + "AAAA").contains("HTTP 404"));
        Path file = Paths.get(ConfigProperty.contentRoot, "" + rec, "recording");
        assertFalse(Files.exists(file));
        ok(t + digest);
        assertArrayEquals(REC, Files.readAllBytes(file));
        // The byte count is 5, the length of "media", not the byteCount=0 from the event, because
        // this recording is not CAS-delivered and its size comes from the downloaded file.
        assertEquals("{duration=60, byte-count=5}", st("SELECT DURATION, BYTE_COUNT FROM PPS_SCOS WHERE SCO_ID = ?", rec).getRow().toString());
        assertEquals(0, st(pending, rec).getRow().getLong("n"));
    }

    @Test
    void sipAndRecordingEventsReachTheMeetingAndOthersFail() throws Exception {
        String t = meeting(1, null);
        ok(t + "CASSipEvent&x=1");
        ok(t + "CASRecordingEvent&x=2");
        assertTrue(seen.stream().anyMatch(s -> s.startsWith("process-cas-sip-event ") && s.contains("x=1") && s.endsWith("&sco-id=" + sco)));
        assertTrue(seen.stream().anyMatch(s -> s.startsWith("process-cas-recording-event ") && s.contains("x=2") && s.endsWith("&sco-id=" + sco)));
        // Any eventId the handler does not know ends in an internal error naming it.
        assertTrue(error(t + "other").contains("unhandled eventId: other"));
    }

    @Test
    void accountValueWinsOverConfigDefault() throws Exception {
        Id account = new Id(id());
        // With no account value and the config flag false, the answer is false.
        assertFalse(CASActionHandler.canCreateCASDeliveredRecordings(ctx, account));
        ConfigProperty.webRTCCreateCASDeliveredRecordings = true;
        try {
            assertTrue(CASActionHandler.canCreateCASDeliveredRecordings(ctx, account));
            st("INSERT INTO PPS_ACL_FIELDS VALUES (?, ?, 'false')", account, FieldName.AF_CREATE_CAS_DELIVERED_RECORDINGS).execute();
            assertFalse(CASActionHandler.canCreateCASDeliveredRecordings(ctx, account));
        } finally {
            // The flag is static, so it is reset even when an assertion fails, keeping the other
            // tests on the default.
            ConfigProperty.webRTCCreateCASDeliveredRecordings = false;
        }
    }
}
