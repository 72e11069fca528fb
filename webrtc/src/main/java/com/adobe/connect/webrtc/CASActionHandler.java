/*
 * Receives events posted to the "process-cas-event" action. It resolves the request's channel
 * ticket to a meeting SCO and an asset, then branches on eventId. Events that must run on the
 * meeting's primary host are forwarded there once through the cluster, and a "reRoutedFrom" marker
 * blocks a second hop. Recording events check the recording SCO id against the ticket's
 * comma-separated list, then either update duration, size and pending status locally or hand the
 * download to CASRecordingProcessor. Several branches dispatch follow-up actions on a fresh
 * Context that is closed in a finally block, and a nested handler answers "webrtc-info" lookups.
 */
package com.adobe.connect.webrtc;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AssetChannelTicket;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;

import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CASActionHandler extends ActionHandler {
    static final Logger logger = LogManager.getLogger(CASActionHandler.class);

    static {
        // The created instance is discarded at once, so only the side effects of constructing an
        // ActionHandler subclass matter here; this runs once, when the class is loaded.
        new WebRTCInfo();
    }

    public static void initialize() {
        try
        {
            // Throwable is caught, so a failure while constructing the handler is logged at error
            // level and never reaches the caller of initialize.
            new CASActionHandler();
        }
        catch(Throwable e)
        {
            logger.error("error on init", e);
        }
    }

    @Override
    public String getName() {
        return "process-cas-event";
    }

    @Override
    public int getUpdate() {
        return 2;
    }

    @Override
    public long getAccess() {
        return 0;
    }

    @Override
    public String getModuleId() {
        return "MEETING";
    }

    /**
     * Returns null when this server is the SCO's primary host, which tells the caller to process
     * the event locally. Otherwise it forwards the same request to that host and returns the host
     * name, which callers take as "already handled" and return. For example, primary-host-id "12"
     * on a server whose database id is 12 gives null. resp is not used.
     */
    private String routeToCorrectServer(Context ctx, Id scoId, ActionRequest req, ActionResponse resp) throws Exception
    {

        String activeHostId = CommServerDAL.getHostIds(ctx, scoId).getString("primary-host-id");
        // A SCO with no primary host cannot be routed, so the event fails instead of being
        // processed on an arbitrary server.
        if (activeHostId == null) {
            throw new Exception("no active host found for sco " + scoId);
        }

        // The comparison is textual: the local id goes through Long.toString, so "12" matches 12
        // but a stored "012" would not.
        if (activeHostId.equals(Long.toString(ConfigProperty.hostId.getDatabaseId())))
        {
            return null;
        }

        // A request that was already forwarded and still lands on a non-primary host is rejected,
        // so two servers that disagree about the primary host cannot bounce the request back and
        // forth.
        if ( req.contains("reRoutedFrom"))
        {
            throw new Exception("this request has already been routed from " + req.getString("reRoutedFrom"));
        }
        String hostTicket = Scheduler.getHostInfo(activeHostId, Host.TICKET);
        String hostName = Scheduler.getHostInfo(activeHostId, Host.NAME);
        // The marker must be set before callAction so the receiving server sees it in the
        // forwarded request.
        req.set("reRoutedFrom", ConfigProperty.hostId.getDatabaseId());
        ClusterHandler.callAction(ctx, hostName, hostTicket, "process-cas-event", req);
        return hostName;
    }

    /**
     * Returns normally only on an exact text match with the recording SCO's database id; a null
     * list or no match throws, and the message lists the valid ids. Example: "5,,7" split on
     * commas gives "5", "", "7", so id 7 matches the third entry.
     */
    private void validateRecordingScoId(Row channelTicket, Id scoId) throws Exception
    {
        String recordingScoIds = channelTicket.getString(AssetChannelTicket.RECORDING_SCO_IDS);
        if (recordingScoIds != null)
        {
            for (String s : recordingScoIds.split(",")) {
                //skip empty entries in the comma-separated list
                if (!s.isEmpty())
                {
                    if (s.equals(Long.toString(scoId.getDatabaseId())))
                    {
                        return;
                    }
                }
            }
        }
        throw new Exception("recording sco id " + scoId.getDatabaseId() + " is invalid for channelTicket for asset id "
                + channelTicket.getString(AssetChannelTicket.ASSET_ID)
                + ", valid ids: " + recordingScoIds);
    }

    /**
     * Returns true only when the SCO's CAS-delivered ACL field exists and holds true. A missing
     * row (NoData) and a null value both give false, and only a true result is logged.
     */
    public static boolean isCASDeliveredSco(Context ctx, Id scoId) throws Exception
    {
        boolean result;
        try
        {
            Row row = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_CAS_DELIVERED_RECORDING);
            if (row.isNull(AclField.VALUE))
            {
                return false;
            }
            result = row.getBoolean(AclField.VALUE);
        }
        catch (StatusException.NoData ex) {
            result = false;
        }

        if (result)
        {
            logger.info("sco-id={} is CAS delivered SCO", scoId.getDatabaseId());
        }
        return result;
    }

    /**
     * The account's ACL field overrides the configured default in either direction. The config
     * value applies only when there is no row or the stored value is null.
     */
    public static boolean canCreateCASDeliveredRecordings(Context ctx, Id accountId) throws Exception
    {
        boolean result;
        boolean defaultValue = ConfigProperty.webRTCCreateCASDeliveredRecordings;

        try
        {
            Row row = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_CREATE_CAS_DELIVERED_RECORDINGS);
            if (row.isNull(AclField.VALUE))
            {
                return defaultValue;
            }
            result = row.getBoolean(AclField.VALUE);
        }
        catch (StatusException.NoData ex) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Numeric database ids are compared, so a ticket bound to an older asset of the meeting makes
     * the event fail.
     */
    private void verifyThatAssetIsForLatestMeetingVersion(Context ctx, Id scoId, Id assetId) throws Exception
    {
        Id currentAssetId = ConnectApplicationServerDAL.getLatestScoAssetId(ctx, scoId);
        if (currentAssetId.getDatabaseId() != assetId.getDatabaseId())
        {
            throw new Exception("wrong asset Id, expecting " + assetId + ", but latest asset id is " + currentAssetId);
        }
    }

    @Override
    protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
        // Every Throwable, including the StatusExceptions thrown on purpose below, is wrapped in
        // InternalError at the end, so callers always see that one status type.
        try
        {
            String channelTicket = req.getString("channelTicket");
            String xRequestId = req.getStringValue("xRequestId");
            // The whole request is logged only when a request id is present. Otherwise a
            // placeholder text fills the variable, so later log lines and the unhandled-event
            // message still carry a prefix.
            if ( xRequestId != null )
            {
                logger.info("{} CAS event: {}", xRequestId, req.toQueryString());
            }
            else
            {
                xRequestId = "(xRequestId not provided)";
            }

            // The ticket row supplies the meeting SCO and asset for every branch; the row itself
            // is reused later to validate recording SCO ids.
            Row row = ConnectApplicationServerDAL.getChannelTicket(ctx, channelTicket);
            Id assetId = row.getId(AssetChannelTicket.ASSET_ID);
            Id scoId = row.getId(AssetChannelTicket.SCO_ID);
            String eventId = req.getString("eventId");
            // A switch on a null String throws NullPointerException, so a missing eventId also
            // ends as an internal error.
            switch (eventId)
            {
                case "meetingClusterSelected":
                {
                    String casServerApiUrl = req.getString("casServerApiUrl");
                    String casClientApiUrl = req.getString("casClientApiUrl");
                    logger.info("received CAS urls {}, server: {}, client: {}",
                            xRequestId, casServerApiUrl, casClientApiUrl);

                    // Routing runs before the URLs are stored, so only the primary host persists
                    // them and notifies the meeting.
                    String server = routeToCorrectServer(ctx, scoId, req, resp);
                    if (server != null)
                    {
                        logger.info("{} event re-routed to correct server: {}", xRequestId, server);
                        return;
                    }
                    ConnectApplicationServerDAL.setCasUrlForChannelTicket(ctx, channelTicket, casServerApiUrl, casClientApiUrl);
                    {
                        // The meeting notification uses its own Context. Its failures are only
                        // logged as a warning because the URLs are already saved by this point.
                        Context clientApiUrlCtx = new Context("cas-client-api-url-received");
                        try
                        {
                            ActionRequest ar = new ActionRequest(new HashMap<String, Object>(), clientApiUrlCtx);
                            ar.set(Sco.ID, scoId);
                            ar.set("casClientApiUrl",
                                    casClientApiUrl);
                            ActionResponse meetingResponse = new ActionResponse();
                            clientApiUrlCtx.dispatch("cas-client-api-url-received", ar, meetingResponse);
                        }
                        catch (Throwable e)
                        {
                            logger.warn("{} ignoring race condition sending event to meeting core on startup; client polling will fix: {}",
                                    xRequestId, e.toString());
                        }
                        finally {
                            clientApiUrlCtx.close();
                        }
                    }

                    break;
                }
                case "cmsRecordingStarted":
                {
                    // The asset check runs before routing, so an event for a stale asset is
                    // rejected on whichever server receives it first.
                    verifyThatAssetIsForLatestMeetingVersion(ctx, scoId, assetId);

                    String routedToServer = routeToCorrectServer(ctx, scoId, req, resp);
                    if (routedToServer != null)
                    {
                        logger.info("{} event re-routed to correct server: {}", xRequestId, routedToServer);
                        return;
                    }

                    Date recordingStartTime  = CASEventManager.parseCASDate(req.getString("cmsRecordingStartTime"));
                    Id recordingScoId = req.getId("recordingScoId");
                    validateRecordingScoId(row, recordingScoId);
                    // Case-insensitive match against "true": "TRUE" gives true, while an absent
                    // value or "yes" gives false.
                    boolean isCASDeliveredRecording = Boolean.TRUE.toString().equalsIgnoreCase(req.getStringValue("isCASDeliveredRecording"));
                    processCASRecordingStartedResponse(ctx, scoId, recordingScoId, recordingStartTime, isCASDeliveredRecording);
                    break;
                }
                // This branch does no routing and no asset check. Whether the recording is CAS
                // delivered comes from the ACL field written at recording start, not from this
                // request.
                case "cmsRecordingReady":
                {
                    Id recordingScoId = req.getId("recordingScoId");
                    String duration = req.getString("duration");
                    String byteCount = req.getString("byteCount");
                    validateRecordingScoId(row, recordingScoId);

                    boolean isCASDeliveredRecording = isCASDeliveredSco(ctx, recordingScoId);
                    if (isCASDeliveredRecording)
                    {
                        String downloadUrl = req.getStringValue("downloadUrl");
                        // A CAS-delivered recording must not carry a download URL; an unexpected
                        // one is rejected rather than ignored.
                        if ( downloadUrl != null )
                        {
                            logger.error("{} wrong parameters for cmsRecordingReady event: CAS delivered recording should not have downloadUrl", xRequestId);
                            throw new StatusException.Invalid.NotAllowed("downloadUrl", 0);
                        }
                        try
                        {
                            ConnectApplicationServerDAL.updateRecordingDuration(ctx, recordingScoId, duration);
                        }
                        catch (NumberFormatException ex)
                        {
                            // A NumberFormatException from the DAL becomes a Format status naming
                            // the field; the outer catch then wraps it.
                            throw new StatusException.Invalid.Format("duration", 1);
                        }
                        try
                        {
                            ConnectApplicationServerDAL.updateRecordingSize(ctx, recordingScoId, byteCount);
                        }
                        catch (NumberFormatException ex)
                        {
                            throw  new StatusException.Invalid.Format("byte_count", 1);
                        }
                        try
                        {
                            ConnectApplicationServerDAL.clearWebRTCRecordingPendingStatus(ctx, recordingScoId);
                        }
                        catch (StatusException.NoData ex)
                        {
                            logger.warn("{} recording with recordingScoId={} had no pending actions during cmsRecordingReady event", xRequestId, recordingScoId.getDatabaseId());
                        }
                    }
                    else
                    {
                        // The non-delivered path requires downloadUrl, the digest and the job id,
                        // and it passes duration on but not byteCount.
                        String downloadUrl = req.getString("downloadUrl");
                        String sha256Digest = req.getString("base64Sha256Digest");
                        String recordingJobId = req.getString("recordingJobId");
                        CASRecordingProcessor.processCASRecording(downloadUrl, sha256Digest, recordingScoId, channelTicket, recordingJobId, duration);
                    }

                    break;
                }
                case "CASSipEvent":
                {
                    String correctServer = routeToCorrectServer(ctx, scoId, req, resp);
                    if (correctServer != null)
                    {
                        logger.info("{} event re-routed to correct server: {}", xRequestId, correctServer);
                        return;
                    }
                    Context sipEventCtx = new Context("CASSipEvent");
                    try
                    {
                        ActionResponse sipEventResponse = new ActionResponse();
                        // sco-id is added to the incoming request itself, so the dispatched action
                        // also receives every original parameter, including any reRoutedFrom
                        // marker.
                        req.set("sco-id", scoId);
                        sipEventCtx.dispatch("process-cas-sip-event", req, sipEventResponse);
                    }
                    finally {
                        sipEventCtx.close();
                    }
                    break;
                }
                case "CASRecordingEvent":
                {
                    // This branch checks the asset but, unlike the SIP branch, does no routing
                    // before dispatching.
                    verifyThatAssetIsForLatestMeetingVersion(ctx, scoId, assetId);

                    Context recordingEventCtx = new Context("CASRecordingEvent");
                    try
                    {
                        ActionResponse recordingEventResponse = new ActionResponse();
                        req.set("sco-id", scoId);
                        recordingEventCtx.dispatch("process-cas-recording-event", req, recordingEventResponse);
                    }
                    finally {
                        recordingEventCtx.close();
                    }
                    break;
                }
                default:
                {
                    // Unknown event ids fail with the request id in the message; the outer catch
                    // wraps this as an internal error.
                    throw new Exception( xRequestId + " unhandled eventId: " + eventId);
                }
            }
        }
        catch (Throwable e)
        {
            throw new StatusException.InternalError(e);
        }
    }

    //this contains code executed both for webrtc recording and CAS delivered recordings
    public static void processCASRecordingStartedResponse(Context ctx, Id meetingScoId, Id recordingScoId, Date casRecordingStartTime, boolean isCASDeliveredRecording) throws Exception
    {
        // The recording SCO is always marked as using WebRTC audio and video. The CAS-delivered
        // flag is written only when it is true and never reset to false here. The meeting is then
        // told the start time in epoch milliseconds. Unlike the URL notification, a dispatch
        // failure here propagates to the caller after the context is closed.
        AclField af = new AclField();
        af.set(AclField.ID, recordingScoId);
        af.set(AclField.FIELD_ID, FieldName.AF_USE_WEBRTC_AUDIO_VIDEO);
        af.set(AclField.VALUE, "true");
        ctx.update(af);

        if (isCASDeliveredRecording)
        {
            AclField af2 = new AclField();
            af2.set(AclField.ID, recordingScoId);
            af2.set(AclField.FIELD_ID, FieldName.AF_CAS_DELIVERED_RECORDING);
            af2.set(AclField.VALUE, "true");
            ctx.update(af2);
        }
        Context recordingStartedCtx = new Context("cas-recording-started");
        try
        {
            ActionRequest ar = new ActionRequest(new HashMap<String, Object>(), recordingStartedCtx);
            ar.set(Sco.ID, meetingScoId);
            // getTime gives milliseconds since the epoch; a null start date would throw
            // NullPointerException here, after the ACL updates have already been made.
            ar.set("recordingStartTime",
                    casRecordingStartTime.getTime());
            ActionResponse meetingResponse = new ActionResponse();
            recordingStartedCtx.dispatch("cas-recording-started", ar, meetingResponse);

        }
        finally {
            recordingStartedCtx.close();
        }
    }

    /**
     * Handler for "webrtc-info" lookups. It adds the row under "webrtc-info" only when the DAL
     * returns one, so a null row leaves the response unchanged.
     */
    static class WebRTCInfo extends ActionHandler {

        @Override
        public String getName() {
            return "webrtc-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The whole request is logged on each call, before the lookup runs.
            logger.info("webrtc-info: " + req);
            Row row = ConnectApplicationServerDAL.getWebRTCInfoRow(ctx, req);
            if (row != null)
            {
                resp.add("webrtc-info", row);
            }
        }
    }
}
