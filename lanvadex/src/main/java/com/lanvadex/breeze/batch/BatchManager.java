/*
 * Builds and sends one notification e-mail per call. A text template is loaded, filled from the
 * details map, split into subject and body, and handed to JavaMail with the SMTP host and port
 * from ConfigProperty. The details map supplies the recipient, template name, sender display name
 * and reply-to.
 */
package com.lanvadex.breeze.batch;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.FieldName;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends notification e-mails.
 */
public class BatchManager {

    private static final Logger logger = LogManager.getLogger(BatchManager.class);

    /**
     * Fills the template named by details[email-template] (the resource templates/NAME.txt,
     * whose first line is "Subject: ...") by replacing each {name} with details[name], and sends
     * it over SMTP to details[email-to], with the reply-to and from name of the details.
     * The arguments that no caller gives (batch, cc, attachment) are not used.
     */
    public static void sendEMail(Context ctx, String batch, Id userId, Map<String, String> details,
                                 String cc, String attachment) throws Exception {
        String to = details.get(FieldName.AF_AD_EMAIL_TO);
        String name = details.get(FieldName.AF_AD_EMAIL_TEMPLATE);
        if (to == null) {
            // A missing recipient is logged and skipped rather than thrown, so callers carry on.
            logger.warn("no e-mail address for user {}; {} not sent", userId, name);
            return;
        }
        String text;
        try (InputStream in = BatchManager.class.getResourceAsStream("/templates/" + name + ".txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Map.Entry<String, String> e : details.entrySet()) {
            if (e.getValue() != null) {
                // Null values are skipped, which leaves their placeholders in the text. Keys match
                // literally: a key user-name replaces each {user-name}. Filling happens before the
                // split, so the subject line gets filled too.
                text = TextUtil.replace(text, "{" + e.getKey() + "}", e.getValue());
            }
        }
        // The template needs a newline after its subject line; with none, indexOf returns -1 and
        // substring throws. A first line "Subject: Account locked" gives the subject "Account
        // locked".
        int eol = text.indexOf('\n');
        String subject = text.substring(0, eol).replaceFirst("^Subject:\\s*", "");
        String body = text.substring(eol + 1);

        // The SMTP settings are read on each call, so a reload of ConfigProperty applies to the
        // next e-mail.
        Properties props = new Properties();
        props.put("mail.smtp.host", ConfigProperty.smtpHost);
        props.put("mail.smtp.port", String.valueOf(ConfigProperty.smtpPort));
        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        // The From address is always the configured no-reply one; only its display name comes from
        // the details.
        msg.setFrom(new InternetAddress(Mail.getNoreplyEmailAddress(), details.get(FieldName.AF_AD_FROM_NAME), "UTF-8"));
        msg.setReplyTo(InternetAddress.parse(details.get(FieldName.AF_AD_REPLY_TO)));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setSubject(subject, "UTF-8");
        msg.setText(body, "UTF-8");
        msg.setSentDate(ctx.getDate());
        Transport.send(msg);
        logger.info("sent {} to user {}", name, userId);
    }
}
