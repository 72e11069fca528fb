/*
 * Holds server settings as public static fields with built-in defaults. Through reflection, it
 * overwrites them from a properties file or a Properties object by matching each field name to a
 * property key. load(String) reads the file and passes it to load(Properties). Main calls load
 * before initialize, so the startup code sees the loaded values.
 */
package com.lanvadex.airspeed.main;

import com.lanvadex.airspeed.Id;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server settings. Each public static field is read from the property of the same name.
 */
public class ConfigProperty {

    private static final Logger logger = LogManager.getLogger(ConfigProperty.class);

    public static Id hostId = new Id(1);
    public static int port = 8080;
    public static String dbUrl = "jdbc:h2:./data/airspeed;MODE=PostgreSQL;NON_KEYWORDS=VALUE;AUTO_SERVER=TRUE";
    public static String dbUser = "sa";
    public static String dbPassword = "";
    public static int dbMaxRows = 1000;
    public static String startupClasses = "";

    public static int loginAttemptsBeforeLockOut = 5;
    public static int userLockOutPeriod = 30;           // minutes
    public static boolean externalUserPasswordChange = false;
    public static String adminProtocol = "http://";
    public static String systemEmail = "support@localhost";
    public static String noreplyEmailAddress = "no-reply@localhost";
    public static String smtpHost = "localhost";
    public static int smtpPort = 25;

    /**
     * Kept as a String, so load assigns the raw trimmed text rather than parsing a boolean.
     */
    public static String reportingFeatureDisabled = "false";
    public static boolean useMaterializedReportingTables = false;

    public static boolean webRTCCreateCASDeliveredRecordings = false;
    public static String contentRoot = "./data/content";
    public static String indexRoot = "./data/index";

    public static void load(String file) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        load(props);
    }

    public static void load(Properties props) throws Exception {
        // getFields returns the public fields in no set order. A parse failure part way through
        // therefore leaves some fields updated and others at their old values.
        for (Field field : ConfigProperty.class.getFields()) {
            String value = props.getProperty(field.getName());
            // An absent property leaves the default in place. Instance fields are skipped because
            // the set calls below pass null as the target object.
            if (value == null || !Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            value = value.trim();
            Class<?> type = field.getType();
            // Text such as "8080x" makes parseInt throw NumberFormatException, which aborts load.
            if (type == int.class) {
                field.setInt(null, Integer.parseInt(value));
            } else if (type == boolean.class) {
                // parseBoolean never throws; it reads anything but "true", in any case, as false.
                field.setBoolean(null, Boolean.parseBoolean(value));
            } else if (type == Id.class) {
                field.set(null, Id.valueOf(value));
            } else {
                // The remaining fields are all Strings and get the trimmed text as is.
                field.set(null, value);
            }
            logger.debug("{}={}", field.getName(), value);
        }
    }
}
