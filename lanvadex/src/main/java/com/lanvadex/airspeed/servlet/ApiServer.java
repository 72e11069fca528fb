/*
 * Runs a JDK HttpServer that answers the XML API. For each request, the query and form body become
 * a parameter map, the action is dispatched through a fresh Context, and the ActionResponse is
 * written back as XML. Failures become status elements in the answer rather than HTTP error codes.
 * The session id travels as a cookie in both directions.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves the XML API: GET or POST /api/xml?action=NAME&param=value... The session comes as the
 * "session" cookie or parameter.
 */
public class ApiServer implements HttpHandler {

    private static final Logger logger = LogManager.getLogger(ApiServer.class);

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/xml", new ApiServer());
        // Requests are handled on eight pooled threads, and handle keeps all request state in
        // local variables.
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            // Body pairs are parsed after the query, so a form field overrides a query parameter
            // of the same name.
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String action = params.get("action");
        String cookie = getSessionCookie(exchange.getRequestHeaders().get("Cookie"));
        Context ctx = new Context(action);
        ActionResponse resp = new ActionResponse();
        try {
            // An explicit session parameter wins over the cookie, even when its value is empty.
            ctx.setSession(params.containsKey("session") ? params.get("session") : cookie);
            ctx.dispatch(action, new ActionRequest(params, ctx), resp);
            // The cookie is set only when the action leaves a session that differs from the one
            // the browser sent.
            if (ctx.getSession() != null && !ctx.getSession().equals(cookie)) {
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + ctx.getSession() + "; Path=/");
            }
        } catch (StatusException e) {
            logger.info("{}: {}", action, e.getMessage());
            // Expected failures are logged at info and answered with their own status. Anything
            // else is logged with its stack trace and becomes internal-error.
            resp.setStatus(e);
        } catch (Throwable t) {
            logger.error("{}: internal error", action, t);
            resp.setStatus(new StatusException.InternalError(t));
        } finally {
            // Runs on every path, so the Context is closed before the answer is written.
            ctx.close();
        }
        byte[] body = resp.toXml().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // The HTTP status is 200 even for failures. Callers read the outcome from the status
        // element, as ClusterHandler does.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) {
                continue;
            }
            // A pair without '=' maps to an empty value, so "a&b=1" yields a="" and b="1". Later
            // duplicates replace earlier ones, and '+' decodes to a space.
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String getSessionCookie(List<String> headers) {
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    cookie = cookie.trim();
                    if (cookie.startsWith("session=")) {
                        // Returns the value of the first session cookie found across all Cookie
                        // headers. If none is present, null is returned below.
                        return cookie.substring("session=".length());
                    }
                }
            }
        }
        return null;
    }
}
