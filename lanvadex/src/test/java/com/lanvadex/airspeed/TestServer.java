package com.lanvadex.airspeed;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.servlet.ApiServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the server once per test JVM from the shipped config, on an in-memory database and a
 * free port, with the startup classes that this module's test class path holds.
 */
public class TestServer {

    private static int m_port;

    public static synchronized void start() throws Exception {
        if (m_port != 0) {
            return;
        }
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("../conf/airspeed.properties")) {
            config.load(in);
        }
        List<String> classes = new ArrayList<String>();
        for (String name : config.getProperty("startupClasses").split(",")) {
            try {
                Class.forName(name.trim(), false, TestServer.class.getClassLoader());
                classes.add(name.trim());
            } catch (ClassNotFoundException e) {
                // Another module's class.
            }
        }
        config.setProperty("startupClasses", String.join(",", classes));
        config.setProperty("dbUrl", "jdbc:h2:mem:test;MODE=PostgreSQL;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
        Main.initialize(config);
        m_port = ApiServer.start(0).getAddress().getPort();
    }

    /**
     * @param query The query string, such as "action=login&amp;login=a".
     * @return The XML answer.
     */
    public static String call(String query) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + m_port + "/api/xml?" + query)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
