/*
 * Downloads a finished recording into a temporary file beside its final location and checks its
 * SHA-256 digest. Only after that does it record the duration and size, move the file into place
 * and clear the recording's pending action. The outer finally removes the temporary file on every
 * path; after a successful move there is nothing left to remove.
 */
package com.adobe.connect.webrtc;

import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fetches a recording that the media service has made and stores it with the recording.
 */
public class CASRecordingProcessor {

    private static final Logger logger = LogManager.getLogger(CASRecordingProcessor.class);

    /**
     * Downloads the recording, checks its SHA-256 digest, stores it as
     * contentRoot/recordingScoId/recording, records its duration and size and clears its pending action.
     * @throws Exception when the download fails or the digest does not match; nothing is stored
     * then.
     */
    public static void processCASRecording(String downloadUrl, String sha256Digest, Id recordingScoId, String channelTicket,
                                           String recordingJobId, String duration) throws Exception {
        logger.info("recording job {} of channel {}: downloading {} for sco-id={}", recordingJobId, channelTicket, downloadUrl, recordingScoId);
        Path dir = Paths.get(ConfigProperty.contentRoot, recordingScoId.toString());
        Files.createDirectories(dir);
        // The part file is created in the target directory itself, so the later move stays on one
        // file system, and its generated name keeps separate downloads for the same sco-id apart.
        Path part = Files.createTempFile(dir, "recording", ".part");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(downloadUrl)).build();
            HttpResponse<InputStream> response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(request, HttpResponse.BodyHandlers.ofInputStream());
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The status is checked inside the try-with-resources so a failed response still has
            // its body closed. DigestOutputStream feeds each byte written to the file into sha, so
            // the file never has to be reread.
            try (InputStream in = response.body(); OutputStream out = new DigestOutputStream(Files.newOutputStream(part), sha)) {
                if (response.statusCode() != 200) {
                    throw new Exception("download of " + downloadUrl + " failed: HTTP " + response.statusCode());
                }
                in.transferTo(out);
            }
            String digest = TextUtil.base64encode(sha.digest());
            // The comparison is exact on the Base64 text, so the caller must send the digest in
            // the form TextUtil produces.
            if (!digest.equals(sha256Digest)) {
                throw new Exception("digest of " + downloadUrl + " is " + digest + ", expected " + sha256Digest);
            }
            long size = Files.size(part);
            Context ctx = new Context("cas-recording");
            try {
                // Both database updates run before the move, so if either throws, the file is
                // never put in place and the outer finally deletes the part file.
                ConnectApplicationServerDAL.updateRecordingDuration(ctx, recordingScoId, duration);
                ConnectApplicationServerDAL.updateRecordingSize(ctx, recordingScoId, Long.toString(size));
                Files.move(part, dir.resolve("recording"), StandardCopyOption.REPLACE_EXISTING);
                logger.info("recording job {}: stored {} bytes for sco-id={}", recordingJobId, size, recordingScoId);
                // A missing pending action is only logged, so the event still succeeds once the
                // file is stored.
                try {
                    ConnectApplicationServerDAL.clearWebRTCRecordingPendingStatus(ctx, recordingScoId);
                } catch (StatusException.NoData e) {
                    logger.warn("recording job {}: sco-id={} had no pending action", recordingJobId, recordingScoId);
                }
            } finally {
                ctx.close();
            }
        } finally {
            Files.deleteIfExists(part);
        }
    }
}
