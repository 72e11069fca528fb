package com.lanvadex.airspeed.util;

import org.jdom.input.SAXBuilder;
import org.xml.sax.Parser;

/**
 * XML parsers for the server: a SAX1 parser from the JDK and a JDOM builder.
 */
public class SAXParserFactory {

    private static final javax.xml.parsers.SAXParserFactory m_factory = javax.xml.parsers.SAXParserFactory.newInstance();

    public static Parser getSAXParser() throws Exception {
        synchronized (m_factory) {
            return m_factory.newSAXParser().getParser();
        }
    }

    public static SAXBuilder getSAXBuilder() {
        return new SAXBuilder();
    }
}
