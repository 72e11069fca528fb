/*
 * Models API failures as exceptions that carry a status code and render themselves as a JDOM
 * status element for the answer. Each subclass fixes its code in its constructor. Invalid nests an
 * invalid child naming the field and kind, NoAccess adds a subcode attribute to the status itself,
 * and InternalError wraps the cause.
 */
package com.lanvadex.airspeed;

import org.jdom.Element;

/**
 * The status of a failed action, as the API answers it: no-data, invalid, no-access or
 * internal-error.
 */
public class StatusException extends Exception {

    private final String m_code;

    protected StatusException(String code, String message, Throwable cause) {
        super(message, cause);
        m_code = code;
    }

    public String getCode() {
        return m_code;
    }

    /**
     * @return The status element of the API answer.
     */
    public Element toElement() {
        // Subclasses call this first and add to the element it returns, so every answer starts
        // from a status element with a code attribute.
        return new Element("status").setAttribute("code", m_code);
    }

    /** The requested object does not exist. */
    public static class NoData extends StatusException {
        public NoData() {
            super("no-data", "no data", null);
        }
    }

    /** A request value is missing, malformed or not allowed. */
    public static class Invalid extends StatusException {
        private final String m_field;
        private final String m_type;
        private final int m_subcode;

        protected Invalid(String type, String field, int subcode) {
            // The message joins type and field: Missing("login", 0) gives "missing login".
            super("invalid", type + " " + field, null);
            m_type = type;
            m_field = field;
            m_subcode = subcode;
        }

        public String getField() {
            return m_field;
        }

        public String getType() {
            return m_type;
        }

        @Override
        public Element toElement() {
            Element invalid = new Element("invalid").setAttribute("field", m_field).setAttribute("type", m_type);
            // A subcode of 0 means none and leaves the attribute out. Format("date", 3) yields a
            // status coded invalid holding an invalid child with field date, type format and
            // subcode 3.
            if (m_subcode != 0) {
                invalid.setAttribute("subcode", Integer.toString(m_subcode));
            }
            return super.toElement().addContent(invalid);
        }

        public static class Missing extends Invalid {
            public Missing(String field, int subcode) {
                super("missing", field, subcode);
            }
        }

        public static class Format extends Invalid {
            public Format(String field, int subcode) {
                super("format", field, subcode);
            }
        }

        public static class NotAllowed extends Invalid {
            public NotAllowed(String field, int subcode) {
                super("not-allowed", field, subcode);
            }
        }
    }

    /** The caller may not run the action. */
    public static class NoAccess extends StatusException {
        private final String m_subcode;

        protected NoAccess(String subcode) {
            // The subcode doubles as the exception message, so Denied is logged as "denied".
            super("no-access", subcode, null);
            m_subcode = subcode;
        }

        public String getSubcode() {
            return m_subcode;
        }

        @Override
        public Element toElement() {
            // Unlike Invalid, the subcode sits on the status element itself: NoLogin gives a
            // status with code no-access and subcode no-login.
            return super.toElement().setAttribute("subcode", m_subcode);
        }

        public static class Denied extends NoAccess {
            public Denied() {
                super("denied");
            }
        }

        public static class NoLogin extends NoAccess {
            public NoLogin() {
                super("no-login");
            }
        }
    }

    /** An unexpected failure while running the action. */
    public static class InternalError extends StatusException {
        public InternalError(Throwable cause) {
            // String.valueOf turns a null cause into the message "null" instead of failing.
            super("internal-error", String.valueOf(cause), cause);
        }
    }
}
