package com.lanvadex.airspeed.main;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.servlet.ApiServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the server: reads the config, creates the schema, loads the startup classes and serves
 * the XML API over HTTP.
 */
public class Main {

    private static final Logger logger = LogManager.getLogger(Main.class);

    /** Set once startup has completed; enums can no longer be registered. */
    public static volatile boolean initialized = false;

    /**
     * @param args args[0] is the properties file.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Main <properties file>");
            System.exit(2);
        }
        ConfigProperty.load(args[0]);
        initialize();
        ApiServer.start(ConfigProperty.port);
        logger.info("host {} serving /api/xml on port {}", ConfigProperty.hostId, ConfigProperty.port);
    }

    public static void initialize(Properties config) throws Exception {
        ConfigProperty.load(config);
        initialize();
    }

    /**
     * Creates the schema, then loads each startup class once and calls its static initialize()
     * where it has one.
     */
    private static synchronized void initialize() throws Exception {
        createSchema();
        if (initialized) {
            return;
        }
        for (String name : ConfigProperty.startupClasses.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            Class<?> c = Class.forName(name);
            try {
                Method init = c.getMethod("initialize");
                init.invoke(null);
            } catch (NoSuchMethodException e) {
                // Its static block has done the work.
            }
            logger.debug("loaded {}", name);
        }
        initialized = true;
    }

    private static void createSchema() throws Exception {
        String sql;
        try (InputStream in = Main.class.getResourceAsStream("/schema.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Context ctx = new Context("schema");
        try {
            for (String command : sql.split(";\\s*\n")) {
                if (!command.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                    ctx.prepareStatement(command).execute();
                }
            }
        } finally {
            ctx.close();
        }
    }
}
