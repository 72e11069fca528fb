package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.util.SAXParserFactory;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;

/**
 * Calls an action on another host of the cluster.
 */
public class ClusterHandler {

    private static final Logger logger = LogManager.getLogger(ClusterHandler.class);

    /**
     * Sends the action with the parameters of req and the host ticket ("host-ticket") to
     * http://hostName/api/xml.
     * @throws Exception when the host cannot be reached or does not answer an ok status.
     */
    public static void callAction(Context ctx, String hostName, String hostTicket, String action, ActionRequest req) throws Exception {
        Map<String, String> params = req.getResultMap();
        params.put("action", action);
        params.put("host-ticket", hostTicket);
        String body = new ActionRequest(params, ctx).toQueryString();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + hostName + "/api/xml"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
        logger.info("calling {} on {}", action, hostName);
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        String status = null;
        if (response.statusCode() == 200) {
            Document doc = SAXParserFactory.getSAXBuilder().build(new StringReader(response.body()));
            status = doc.getRootElement().getChild("status").getAttributeValue("code");
        }
        if (!"ok".equals(status)) {
            throw new Exception(action + " on " + hostName + " failed: HTTP " + response.statusCode() + " " + response.body());
        }
    }
}
